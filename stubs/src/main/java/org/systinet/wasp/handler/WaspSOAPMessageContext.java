/*
 * Stand-in for the SOAP server runtime's message context: the plain SOAPMessageContext that the
 * runtime hands to each handler, holding one message and its properties.
 */
package org.systinet.wasp.handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

public class WaspSOAPMessageContext implements SOAPMessageContext {

    private SOAPMessage message;
    private final Map properties = new HashMap();

    public WaspSOAPMessageContext(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}
