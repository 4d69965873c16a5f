/*
 * Client-side WASP handler that carries attachments and SOAP header XML between the SOAP message
 * and the per-call context data map. On output it turns AttachmentHelper entries stored under
 * numbered "magic" keys into attachment parts, and it copies elements from an XML string stored
 * under "XML_HEADERS" into the envelope header. On input it clears those keys and refills them
 * from the reply, so the caller reads the reply's attachments and headers from the same keys it
 * used for the request.
 */
package com.torrazo.edeveloper.ssj.handler;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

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
import javax.xml.soap.SOAPHeaderElement;

import org.apache.ws.util.SaajUtils;
import org.apache.ws.util.helper.Saaj2StringConverter;
import org.systinet.wasp.handler.WaspGenericHandler;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ClientHandler extends WaspGenericHandler {

    public ClientHandler() {
        super();
    }

    /**
     * Runs on the outgoing request and reads keys magic1, magic2, ... until the first absent one,
     * so with magic1, magic2 and magic4 set only two parts are added. Any exception is printed and
     * rethrown, and checked ones are wrapped in JAXRPCException.
     */
    public boolean handleOutput(MessageContext context) {
        WaspSOAPMessage msg;
        try {
            int index = 1;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            AttachmentHelper attachHlp;
            while ((attachHlp = (AttachmentHelper) ctxData.get("magic" + index)) != null) {
                msg = (WaspSOAPMessage) messageContext.getMessage();
                String attType = attachHlp.getType();
                // The attachment type is set for each part from that helper's type, so the last
                // part's type is the one in effect; a type other than dime or mime leaves the
                // message's current type.
                if (attType.equalsIgnoreCase("dime")) {
                    msg.setAttachmentType("application/dime");
                } else if (attType.equalsIgnoreCase("mime")) {
                    msg.setAttachmentType("multipart/related");
                }
                AttachmentPart attachmentPart = msg.createAttachmentPart();
                // Every part is labelled image/jpeg, whatever its bytes hold.
                attachmentPart.setContent(attachHlp.getInputputStream(), "image/jpeg");
                msg.addAttachmentPart(attachmentPart);
                index++;
            }

            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
            if (header != null) {
                String xmlHeader = (String) ctxData.get("XML_HEADERS");

                // An absent or empty XML_HEADERS string adds nothing to the header.
                if ((xmlHeader != null) && (xmlHeader.length() != 0)) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    // Do not resolve external entities or DTDs in the header XML
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder parser = factory.newDocumentBuilder();
                    InputSource inXmlHeader = new InputSource(new StringReader(xmlHeader));
                    Document doc = parser.parse(inXmlHeader);

                    // getElementsByTagName searches the whole document in document order and
                    // matches the qualified name, so the first unprefixed EDEV_SOAP_HEADERS
                    // element anywhere is used, not only the root; a prefixed one is not found.
                    Node node = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
                    if (node == null)
                        throw new Exception("The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'");

                    // Add child elements of <EDEV_SOAP_HEADERS> to the SOAP envelope header
                    for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                        // Only element children become header entries; whitespace text and
                        // comments between them are skipped.
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            SOAPElement se = SaajUtils.toSOAPElement((Element) node);
                            if (se != null) {
                                header.addChildElement(se);
                            }
                        }
                    }
                }
            }
            return true;
        } catch (JAXRPCException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new JAXRPCException(e);
        }
    }

    /**
     * Runs on the incoming reply and overwrites the keys handleOutput read, so after the call the
     * context holds only this reply's attachments and headers.
     */
    public boolean handleInput(MessageContext context) {
        try {
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            Iterator iter = messageContext.getMessage().getAttachments();
            int index = 1;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();

            // remove any previous headers (headers from another previous method)
            ctxData.remove("XML_HEADERS");
            // and the attachments and their count, so a reply with fewer parts leaves none of the
            // earlier ones
            ctxData.remove("magic_attachments_size");
            // Removes magic1, magic2, ... and stops at the first key that was absent; with magic1
            // to magic3 present it removes three keys and stops at magic4.
            for (int i = 1; ctxData.remove("magic" + i) != null; i++)
                ;


            while (iter.hasNext()) {
                AttachmentPart attachmentPart = (AttachmentPart) iter.next();
                InputStream input = (InputStream) attachmentPart.getContent();
                // Read to the end of the stream, whatever size the attachment part reports.
                byte[] attch = AttachmentHelper.createByteArray(input);
                AttachmentHelper attachHlp = new AttachmentHelper(null, attch);
                // Parts are stored in iterator order under magic1 to magicN, each wrapped with a
                // null type, which leaves index one past the last key.
                ctxData.put("magic" + index++, attachHlp);
            }

            if (index > 1) {
                // With three parts index ends at 4, so the stored count is "3"; with no parts the
                // count key stays removed.
                ctxData.put("magic_attachments_size", String.valueOf(index - 1));
            }

            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
            if (header != null) {
                // Serialize each SOAPHeaderElement as a stand-alone xml document
                String XmlHeader = "<EDEV_SOAP_HEADERS>";
                boolean isExist = false;
                // Each header child is serialized and appended inside one EDEV_SOAP_HEADERS
                // wrapper, the same element handleOutput looks for when it rebuilds headers.
                for (Iterator it = header.getChildElements(); it.hasNext(); ) {
                    isExist = true;

                    // The converter takes a snapShot of the tree every time 'toString' is called so it must stay in the loop
                    Saaj2StringConverter s2c = new Saaj2StringConverter();

                    XmlHeader = XmlHeader + s2c.toString((SOAPHeaderElement) it.next());
                }
                XmlHeader = XmlHeader + "</EDEV_SOAP_HEADERS>";

                // isExist stops a header with no children from storing an empty wrapper, so
                // XML_HEADERS stays removed in that case.
                if ((XmlHeader != null) && (isExist)) {
                    ctxData.put("XML_HEADERS", XmlHeader);
                }
            }
            return true;

        } catch (JAXRPCException jse) {
            throw jse;
        } catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

}
