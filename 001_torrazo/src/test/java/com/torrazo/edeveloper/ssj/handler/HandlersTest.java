/*
 * Checks that the two handlers carry attachments and XML headers both ways through a real
 * serialized message, using the thread's call context map as input and output. Each test fills the
 * map, runs one handler's handleOutput, clears the map, then runs the other side's handleInput on
 * the rewired message and inspects the map. wire writes and re-reads the message, and headers()
 * reduces XML_HEADERS to a comparable string.
 */
package com.torrazo.edeveloper.ssj.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.systinet.wasp.handler.WaspSOAPMessageContext;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.Current;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class HandlersTest {

    /**
     * The bytes include a zero, 0xff and a CR LF pair, so an attachment only compares equal if it
     * travels as binary, unchanged.
     */
    static final byte[] BIN = {0, 1, (byte) 0xff, 13, 10, 0x7f};
    /**
     * Two header elements, one prefixed and one in a default namespace with a child element, with
     * whitespace between them. headers() turns any text node under the root into a
     * "{null}null=..." entry, so the expected "{urn:t}A=1 {urn:b}B=2" also shows that the
     * whitespace did not survive the trip.
     */
    static final String HEADERS = "<EDEV_SOAP_HEADERS><t:A xmlns:t=\"urn:t\">1</t:A>\n <B xmlns=\"urn:b\"><c>2</c></B></EDEV_SOAP_HEADERS>";

    final Map ctx = Current.getCallContext().getContextData();

    @BeforeEach
    void clear() {
        // The map comes from Current rather than from the test, so it is emptied before each test
        // to keep entries from leaking between tests.
        ctx.clear();
    }

    @Test
    void requestReachesTheService() throws Exception {
        // this part's own handler copies, not those of part 002
        for (Class c : new Class[] {ClientHandler.class, ServerHandler.class})
            assertTrue(c.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("001_torrazo/target/classes/"));
        // AttachmentHelper objects marked "dime" make the outgoing message's attachment type
        // application/dime, as the next assertion checks.
        ctx.put("magic1", new AttachmentHelper("dime", "first".getBytes()));
        ctx.put("magic2", new AttachmentHelper("dime", BIN));
        ctx.put("XML_HEADERS", HEADERS);
        WaspSOAPMessage msg = new WaspSOAPMessage();
        assertTrue(new ClientHandler().handleOutput(new WaspSOAPMessageContext(msg)));
        assertEquals("application/dime", msg.getAttachmentType());
        ctx.clear();
        assertTrue(new ServerHandler().handleInput(wire(msg)));
        assertArrayEquals("first".getBytes(), (byte[]) ctx.get("magic1"));
        assertArrayEquals(BIN, (byte[]) ctx.get("magic2"));
        assertEquals("{urn:t}A=1 {urn:b}B=2", headers());
        // Exactly three entries: on this side the attachments arrive as plain byte arrays and no
        // count entry is added, unlike ClientHandler's input.
        assertEquals(3, ctx.size());
    }

    @Test
    void responseReachesTheCaller() throws Exception {
        // On the answering side the attachments are given as raw byte arrays, and the encoding
        // comes from attType.
        ctx.put("magic1", "reply".getBytes());
        ctx.put("magic2", BIN);
        ctx.put("attType", "dime");
        ctx.put("XML_HEADERS", HEADERS);
        WaspSOAPMessage msg = new WaspSOAPMessage();
        assertTrue(new ServerHandler().handleOutput(new WaspSOAPMessageContext(msg)));
        assertEquals("application/dime", msg.getAttachmentType());
        ctx.clear();
        assertTrue(new ClientHandler().handleInput(wire(msg)));
        assertArrayEquals("reply".getBytes(), ((AttachmentHelper) ctx.get("magic1")).getData());
        assertArrayEquals(BIN, ((AttachmentHelper) ctx.get("magic2")).getData());
        // ClientHandler wraps each received attachment in an AttachmentHelper and records their
        // count as the string "2".
        assertEquals("2", ctx.get("magic_attachments_size"));
        assertEquals("{urn:t}A=1 {urn:b}B=2", headers());
    }

    @Test
    void aReplyLeavesOnlyItsOwnAttachments() throws Exception {
        // The context starts with two attachments and a count of 2 left by an earlier reply. A
        // message carrying a single attachment must replace magic1, remove magic2 and set the
        // count to "1". A message with none must remove all three entries.
        WaspSOAPMessage msg = new WaspSOAPMessage();
        msg.addAttachmentPart(msg.createAttachmentPart(new ByteArrayInputStream(BIN), "image/jpeg"));
        ctx.put("magic1", new AttachmentHelper("dime", "first".getBytes()));
        ctx.put("magic2", new AttachmentHelper("dime", "second".getBytes()));
        ctx.put("magic_attachments_size", "2");
        assertTrue(new ClientHandler().handleInput(wire(msg)));
        assertArrayEquals(BIN, ((AttachmentHelper) ctx.get("magic1")).getData());
        assertNull(ctx.get("magic2"));
        assertEquals("1", ctx.get("magic_attachments_size"));
        assertTrue(new ClientHandler().handleInput(wire(new WaspSOAPMessage())));
        assertEquals(Map.of(), ctx);
    }

    @Test
    void headersWithoutTheirRootAreRefused() {
        // Headers whose root is not EDEV_SOAP_HEADERS make both output handlers throw
        // JAXRPCException.
        ctx.put("XML_HEADERS", "<HEADERS><t:A xmlns:t=\"urn:t\">1</t:A></HEADERS>");
        assertThrows(JAXRPCException.class, () -> new ClientHandler().handleOutput(new WaspSOAPMessageContext(new WaspSOAPMessage())));
        assertThrows(JAXRPCException.class, () -> new ServerHandler().handleOutput(new WaspSOAPMessageContext(new WaspSOAPMessage())));
    }

    /** Writes the message out and reads it back as the other side does. */
    static WaspSOAPMessageContext wire(WaspSOAPMessage msg) throws Exception {
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // Returns a new context around the re-read message, which is what handleInput takes.
        return new WaspSOAPMessageContext(new WaspSOAPMessage(msg.getMimeHeaders(), new ByteArrayInputStream(out.toByteArray())));
    }

    /** The header elements under XML_HEADERS' EDEV_SOAP_HEADERS root, as {namespace}name=text. */
    String headers() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Parsed namespace-aware, so each child's namespace URI and local name can be read below.
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(((String) ctx.get("XML_HEADERS")).getBytes())).getDocumentElement();
        assertEquals("EDEV_SOAP_HEADERS", root.getTagName());
        StringBuilder s = new StringBuilder();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            s.append(s.length() > 0 ? " " : "").append("{" + n.getNamespaceURI() + "}" + n.getLocalName() + "=" + n.getTextContent());
        return s.toString();
    }
}
