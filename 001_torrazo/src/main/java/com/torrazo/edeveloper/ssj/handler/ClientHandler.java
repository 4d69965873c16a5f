/*
 * Moves binary attachments and extra SOAP header elements between the per-call context map from
 * Current.getCallContext() and the messages of a client call. On the way out, handleOutput adds an
 * attachment for each AttachmentHelper found under "magic1", "magic2" and so on. It also copies
 * the element children of the EDEV_SOAP_HEADERS string in "XML_HEADERS" into the SOAP header. On
 * the way in, handleInput first clears those keys and "magic_attachments_size", then refills them
 * from the received message. Any failure surfaces as a JAXRPCException.
 */
package com.torrazo.edeveloper.ssj.handler;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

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
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ClientHandler extends WaspGenericHandler {
    public boolean handleOutput(MessageContext context) {
        try {
            // Attachment keys are numbered from one, and the loop stops at the first missing
            // number, so with "magic1" and "magic3" set only "magic1" is sent.
            int index = 1;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            // Add attachments
            for (; ; ) {
                AttachmentHelper attachHlp = (AttachmentHelper) ctxData.get("magic" + index);
                if (attachHlp != null) {
                    WaspSOAPMessage msg = (WaspSOAPMessage) messageContext.getMessage();
                    String attType = attachHlp.getType();
                    // The type is set on the same message for each helper, so the last helper's
                    // type wins. A value other than dime or mime leaves the current type, and a
                    // null type throws, which ends up as a JAXRPCException.
                    if (attType.equalsIgnoreCase("dime"))
                        msg.setAttachmentType("application/dime");
                    else if (attType.equalsIgnoreCase("mime"))
                        msg.setAttachmentType("multipart/related");
                    AttachmentPart attachmentPart = msg.createAttachmentPart();
                    // Every part is labelled image/jpeg whatever its bytes are.
                    attachmentPart.setContent(attachHlp.getInputputStream(), "image/jpeg");
                    msg.addAttachmentPart(attachmentPart);
                    index++;
                } else
                    break;
            }
            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
            // Without a header element in the envelope, "XML_HEADERS" is not read at all.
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
                    // The header string is parsed as characters, so no charset comes into it.
                    InputSource inXmlHeader = new InputSource(new StringReader(xmlHeader));
                    Document doc = parser.parse(inXmlHeader);
                    // getElementsByTagName searches the whole document, so the first
                    // EDEV_SOAP_HEADERS element in document order is used wherever it sits.
                    Node node = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
                    if (node == null)
                        throw new Exception("The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'");
                    // Only direct children are copied; text and comment nodes between them are
                    // skipped by the type check, and nested elements travel inside their parent.
                    node = node.getFirstChild();
                    while (node != null) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            SOAPElement se = SaajUtils.toSOAPElement((Element) node);
                            // A null conversion result is skipped, so that element is left out of
                            // the header.
                            if (se != null)
                                header.addChildElement(se);
                        }
                        node = node.getNextSibling();
                    }
                }
            }
            return true;
        }
        catch (JAXRPCException e)
            {
            // A JAXRPCException is rethrown unchanged so it is not wrapped twice; any other
            // exception is wrapped below.
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new JAXRPCException(e);
        }
    }

    public boolean handleInput(MessageContext context) {
        try {
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            Iterator iter = messageContext.getMessage().getAttachments();
            int index = 1;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();
            // Removed before reading, so a message whose header has no children leaves no header
            // string from an earlier call.
            ctxData.remove("XML_HEADERS");
            // The same for the attachments and their count, so a reply with fewer parts leaves
            // none of the earlier ones.
            ctxData.remove("magic_attachments_size");
            // Removes "magic1", "magic2" and so on up to the first absent key; with two stored
            // attachments it removes both and stops at "magic3".
            for (int i = 1; ctxData.remove("magic" + i) != null; i++)
                ;
            // Read attachments
            while (iter.hasNext()) {
                AttachmentPart attachment = (AttachmentPart) iter.next();
                InputStream input = (InputStream) attachment.getContent();
                byte[] attch = readAttachment(input);
                AttachmentHelper attachHlp = new AttachmentHelper(null, attch);
                ctxData.put("magic" + index++, attachHlp);
            }
            // index is one past the last key written, so three attachments leave index at 4 and
            // store "3"; with none, the count key stays removed.
            if (index > 1) // Insert the number of the attachments read to the context
                ctxData.put("magic_attachments_size", String.valueOf(index - 1));

            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
            if (header != null) {
                String XmlHeader = "<EDEV_SOAP_HEADERS>";
                boolean isExist = false;
                Iterator it = header.getChildElements();
                while (it.hasNext()) {
                    isExist = true;
                    javax.xml.soap.Node node = (javax.xml.soap.Node) it.next();
                    Saaj2StringConverter s2c = new Saaj2StringConverter();
                    XmlHeader = XmlHeader + s2c.toString(node);
                }
                XmlHeader = XmlHeader + "</EDEV_SOAP_HEADERS>";
                // The string is stored only when at least one child node was found, so an empty
                // header leaves "XML_HEADERS" absent.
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

    /**
     * Reads to the end of the stream in 4096-byte chunks and returns all bytes; an empty stream
     * gives a zero-length array, and the stream is left open.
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
