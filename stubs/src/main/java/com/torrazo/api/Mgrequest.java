/*
 * Stand-in for the application engine's request API, which the generated service code calls.
 * The engine is not rebuilt: the host side registers a program for (application, program name),
 * and execute() runs it with the request's arguments, attachments, headers and remote address.
 * What the program sets (return value, modified arguments, attachments, headers) is then read
 * back through the getters.
 */
package com.torrazo.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mgrequest {

    public static final int RQ_USE_DEFAULT_PRIORITY = 0;
    public static final int RQ_REQ_FLAG_WAIT = 1;
    public static final int RQ_REQ_FLAG_RET_VAL = 2;
    public static final int RQ_REQ_FLAG_HTTP = 4;
    public static final int RQ_REQ_FLAG_WEBS = 8;

    public static final int RQ_ATTR_NULL = 0;
    public static final int RQ_ATTR_BINARY = 1;
    public static final int RQ_ATTR_VALUE = 2;

    /** A program of an application, as the engine runs it. */
    public interface Program {
        void run(Mgrequest request) throws Exception;
    }

    private static final Map<String, Program> PROGRAMS = new ConcurrentHashMap<>();

    private final String application;
    private final String program;
    private final List<Object> arguments = new ArrayList<>();
    private final List<byte[]> attachments = new ArrayList<>();
    private String headers;
    private String remoteAddr;

    private Object returnValue;
    private final List<Object> modifiedArguments = new ArrayList<>();
    private final List<byte[]> returnedAttachments = new ArrayList<>();
    private Iterator<byte[]> nextAttachment;
    private String returnedHeaders;

    public static void register(String application, String program, Program code) {
        PROGRAMS.put(application + "/" + program, code);
    }

    public Mgrequest(String application, String program, int priority, int flags, String user, String password,
            Object userData, int timeout, int retries) {
        this.application = application;
        this.program = program;
    }

    public void addArgument(Object argument) {
        arguments.add(argument);
    }

    public void addAttachment(byte[] attachment) {
        attachments.add(attachment);
    }

    public void addHeaders(String xmlHeaders) {
        headers = xmlHeaders;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /** Runs the registered program; false when the application has no such program. */
    public boolean execute() throws Exception {
        Program code = PROGRAMS.get(application + "/" + program);
        if (code == null) {
            return false;
        }
        modifiedArguments.addAll(arguments);
        code.run(this);
        nextAttachment = returnedAttachments.iterator();
        return true;
    }

    public void endExecute() {
        arguments.clear();
        attachments.clear();
    }

    // The program's side

    public List<Object> getArguments() {
        return arguments;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public String getRequestHeaders() {
        return headers;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public void setModifiedArgument(int index, Object value) {
        modifiedArguments.set(index, value);
    }

    public void addReturnedAttachment(byte[] attachment) {
        returnedAttachments.add(attachment);
    }

    public void setReturnedHeaders(String xmlHeaders) {
        returnedHeaders = xmlHeaders;
    }

    // The caller's side, after execute()

    public Object getReturnValue() {
        return returnValue;
    }

    public int getReturnValueType() {
        return typeOf(returnValue);
    }

    /** index counts the arguments from 0, in the order they were added. */
    public Object getModifiedArgument(int index) {
        return modifiedArguments.get(index);
    }

    public int getModifiedArgumentsType(int index) {
        return typeOf(modifiedArguments.get(index));
    }

    public Object getNextAttachment() {
        return nextAttachment != null && nextAttachment.hasNext() ? nextAttachment.next() : null;
    }

    public String getHeaders() {
        return returnedHeaders;
    }

    private static int typeOf(Object value) {
        return value == null ? RQ_ATTR_NULL : value instanceof byte[] ? RQ_ATTR_BINARY : RQ_ATTR_VALUE;
    }
}
