/*
 * Server-side counterpart of the client handler, sharing the same per-call context map from
 * Current.getCallContext(). handleInput stores each received attachment as a raw byte array under
 * "magic1", "magic2" and so on, and serialises the SOAP header's children inside an
 * EDEV_SOAP_HEADERS wrapper into "XML_HEADERS". handleOutput reads byte arrays back from the same
 * numbered keys, plus an optional "attType" string, attaching them to the reply, and parses
 * "XML_HEADERS" to copy its element children into the reply header. Failures surface as
 * JAXRPCException.
 */
package com.torrazo.edeveloper.ssj.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;

import org.apache.ws.util.SaajUtils;
import org.apache.ws.util.helper.Saaj2StringConverter;
import org.systinet.wasp.handler.WaspGenericHandler;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ServerHandler extends WaspGenericHandler {

    public boolean handleInput(MessageContext context) {
        try {
            int index = 1;
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();
            // Read attachments
            Iterator iter = messageContext.getMessage().getAttachments();
            while (iter.hasNext()) {
                AttachmentPart attachment = (AttachmentPart) iter.next();
                InputStream input = (InputStream) attachment.getContent();
                byte[] attch = readAttachment(input);
                // Stored as the bare byte array, not wrapped; handleOutput casts values under
                // these keys back to byte[].
                ctxData.put("magic" + index, attch);
                index++;
            }
            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
            if (header != null) {
                String XmlHeader = "<EDEV_SOAP_HEADERS>";
                boolean isExist = false;
                Iterator it = header.getChildElements();
                while (it.hasNext()) {
                    // Any child node marks the header as present; each is serialised and appended
                    // in iteration order.
                    isExist = true;
                    Node node = (Node) it.next();
                    Saaj2StringConverter s2c = new Saaj2StringConverter();
                    XmlHeader = XmlHeader + s2c.toString(node);
                }
                XmlHeader = XmlHeader + "</EDEV_SOAP_HEADERS>";
                // Stored only when at least one child was found, so an empty header adds no
                // "XML_HEADERS" entry.
                if (XmlHeader != null && isExist)
                    ctxData.put("XML_HEADERS", XmlHeader);
            }
            return true;
        } catch (JAXRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

    public boolean handleOutput(MessageContext context) {
        try {
            CallContext ctx = Current.getCallContext();
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            WaspSOAPMessage msg = (WaspSOAPMessage) messageContext.getMessage();
            byte[] buf;
            int index = 1;
            Map ctxData = ctx.getContextData();
            // Read once for the whole reply and may be null.
            String attType = (String) ctxData.get("attType");

            // Add attachments
            for (; ; ) {
                // Numbering starts at one and ends at the first missing key; a value that is not a
                // byte[] fails the cast and becomes a JAXRPCException.
                buf = (byte[]) ctxData.get("magic" + index);
                if (buf != null) {
                    // Only "dime" changes the packaging; null or any other value keeps the
                    // message's default attachment type.
                    if (attType != null && attType.equalsIgnoreCase("dime"))
                        msg.setAttachmentType("application/dime");
                    AttachmentPart attachmentPart = msg.createAttachmentPart();
                    // Each part gets the content type image/jpeg regardless of its bytes.
                    attachmentPart.setContent(new ByteArrayInputStream(buf), "image/jpeg");
                    msg.addAttachmentPart(attachmentPart);
                    index++;
                } else {
                    break;
                }
            }
            SOAPHeader header = msg.getSOAPPart().getEnvelope().getHeader();
            // Without a header element in the reply envelope, "XML_HEADERS" is ignored.
            if (header != null) { // add headers
                String xmlHeader = (String) ctxData.get("XML_HEADERS");

                if (xmlHeader != null && xmlHeader.length() != 0) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    DocumentBuilder parser = factory.newDocumentBuilder();
                    // external entities resolve to nothing
                    parser.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    InputSource inXmlHeader = new InputSource(new StringReader(xmlHeader));
                    Document doc = parser.parse(inXmlHeader);
                    // The first EDEV_SOAP_HEADERS element anywhere in the document is used, not
                    // only one at the root.
                    org.w3c.dom.Node node = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
                    if (node == null)
                        throw new Exception("The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'");
                    // Only its direct element children are added; text and comment nodes are
                    // skipped, and a null conversion result is left out.
                    node = node.getFirstChild();
                    while (node != null) {
                        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            SOAPElement se = SaajUtils.toSOAPElement((Element) node);
                            if (se != null)
                                header.addChildElement(se);
                        }
                        node = node.getNextSibling();
                    }
                }
            }
            return true;
        }
        catch (JAXRPCException e) {
            // Rethrown as is to avoid wrapping it again; unlike the client handler, no stack trace
            // is printed.
            throw e;
        }
        catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks; an empty stream yields a zero-length array.
     */
    private static byte[] readAttachment(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = input.read(chunk)) != -1)
            out.write(chunk, 0, count);
        return out.toByteArray();
    }
}
