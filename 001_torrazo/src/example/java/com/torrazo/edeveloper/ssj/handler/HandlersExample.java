/*
 * Runs a request and a response through the SOAP handlers by hand, with the call context map as
 * the only channel between this code and the handlers. On each side, entries are put into the map,
 * the sending handler's handleOutput moves them into a new message, wire turns that message into
 * bytes and back, the map is cleared, and the receiving handler's handleInput fills it again for
 * print. Both sides use the one map taken from Current at the start.
 */
package com.torrazo.edeveloper.ssj.handler;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.systinet.wasp.handler.WaspSOAPMessageContext;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.Current;

/**
 * Does the SOAP runtime's part around the handlers: a request from ClientHandler to ServerHandler
 * and a response back, each written to bytes and read again as the other side would.
 */
public class HandlersExample {

    public static void main(String[] args) throws Exception {
        Map ctx = Current.getCallContext().getContextData();
        // the caller's side
        ctx.put("magic1", new AttachmentHelper("mime", "request attachment one".getBytes()));
        ctx.put("magic2", new AttachmentHelper("mime", "request attachment two".getBytes()));
        ctx.put("XML_HEADERS", "<EDEV_SOAP_HEADERS><t:Ticket xmlns:t=\"urn:example\">42</t:Ticket></EDEV_SOAP_HEADERS>");
        WaspSOAPMessage request = new WaspSOAPMessage();
        new ClientHandler().handleOutput(new WaspSOAPMessageContext(request));
        request = wire(request);
        // Cleared so that print shows only what ServerHandler put back, not the entries the caller
        // left behind.
        ctx.clear();
        new ServerHandler().handleInput(new WaspSOAPMessageContext(request));
        print("service got", ctx);

        // the service's answer
        ctx.clear();
        // The answering side supplies raw byte arrays and names the encoding under attType, where
        // the calling side gave AttachmentHelper objects whose first argument names it.
        ctx.put("magic1", "response attachment".getBytes());
        ctx.put("attType", "dime");
        ctx.put("XML_HEADERS", "<EDEV_SOAP_HEADERS><t:Status xmlns:t=\"urn:example\">done</t:Status></EDEV_SOAP_HEADERS>");
        WaspSOAPMessage response = new WaspSOAPMessage();
        new ServerHandler().handleOutput(new WaspSOAPMessageContext(response));
        response = wire(response);
        ctx.clear();
        new ClientHandler().handleInput(new WaspSOAPMessageContext(response));
        print("caller got", ctx);
    }

    /** Writes the message out and reads it back with the mime headers it was sent with. */
    static WaspSOAPMessage wire(WaspSOAPMessage msg) throws Exception {
        // saveChanges comes first so the MIME headers match the parts about to be written. The
        // reader gets those headers because it takes the content type, and with it any part
        // boundary, from them rather than from the bytes.
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return new WaspSOAPMessage(msg.getMimeHeaders(), new ByteArrayInputStream(out.toByteArray()));
    }

    static void print(String who, Map ctx) throws Exception {
        System.out.println(who + ":");
        // The TreeMap copy prints entries in key order, which needs every key to be comparable
        // (here all are Strings); byte arrays and AttachmentHelper data are shown as text in the
        // platform charset.
        for (Object o : new TreeMap(ctx).entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object v = e.getValue();
            if (v instanceof byte[])
                v = "bytes \"" + new String((byte[]) v) + "\"";
            else if (v instanceof AttachmentHelper)
                v = "AttachmentHelper \"" + new String(((AttachmentHelper) v).getData()) + "\"";
            System.out.println("  " + e.getKey() + " = " + v);
        }
    }
}
