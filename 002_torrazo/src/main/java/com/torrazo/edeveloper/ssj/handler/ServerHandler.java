/*
 * Server-side WASP handler that moves attachments and SOAP header XML between messages and the
 * per-call context data map. handleInput stores each request attachment as a byte array under
 * magic1, magic2, ... and stores the serialized header entries under XML_HEADERS. handleOutput
 * turns byte arrays under the same numbered keys into response attachment parts and parses
 * XML_HEADERS back into envelope header entries, so service code exchanges both through the
 * context map. Unlike the client handler, values here are raw byte arrays and no attachment count
 * is stored.
 */
package com.torrazo.edeveloper.ssj.handler;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

import java.io.ByteArrayInputStream;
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

public class ServerHandler extends WaspGenericHandler {

    /**
     * Keys are numbered from 1 in the order the message's attachment iterator returns parts; this
     * method only adds keys and does not clear ones already in the map.
     */
    public boolean handleInput(MessageContext context) {

        try {
            int index = 1;
            SOAPMessageContext messageContext = (SOAPMessageContext) context;
            CallContext ctx = Current.getCallContext();
            Map ctxData = ctx.getContextData();

            Iterator iter = messageContext.getMessage().getAttachments();
            while (iter.hasNext()) {
                AttachmentPart attachmentPart = (AttachmentPart) iter.next();

                InputStream input = (InputStream) attachmentPart.getContent();
                // The part's content is read into a byte array, the value type that handleOutput
                // casts back to on the response side.
                byte[] attch = AttachmentHelper.createByteArray(input);

                ctxData.put("magic" + index, attch);
                index++;
            }

            SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();

            if (header != null) {
                // Header entries are concatenated inside an EDEV_SOAP_HEADERS wrapper, the element
                // handleOutput later searches for; the result is stored only when at least one
                // entry was seen.
                String XmlHeader = "<EDEV_SOAP_HEADERS>";
                boolean isExist = false;

                for (Iterator it = header.getChildElements(); it.hasNext(); ) {
                    isExist = true;

                    // The converter takes a snapShot of the tree every time 'toString' is called so it must stay in the loop
                    Saaj2StringConverter s2c = new Saaj2StringConverter();

                    XmlHeader = XmlHeader + s2c.toString((SOAPHeaderElement) it.next());
                }

                XmlHeader = XmlHeader + "</EDEV_SOAP_HEADERS>";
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

    /**
     * Reads magic1, magic2, ... until the first absent key, so numbering must start at 1 with no
     * gaps; each value must be a byte array, or the cast fails and is rethrown as JAXRPCException.
     */
    public boolean handleOutput(MessageContext context) {
        WaspSOAPMessage msg;
        int index = 1;

        try {
            CallContext ctx = Current.getCallContext();
            SOAPMessageContext messageContext = (SOAPMessageContext) context;

            msg = (WaspSOAPMessage) messageContext.getMessage();
            byte[] buf;
            Map ctxData = ctx.getContextData();
            String attType = (String) ctxData.get("attType");
            while ((buf = (byte[]) ctxData.get("magic" + index)) != null) {
                // Only an attType of dime, compared ignoring case, changes the attachment type;
                // null or any other value keeps the message's current type, and with no
                // attachments the type is never set.
                if (((attType != null)) && (attType.equalsIgnoreCase("dime"))) {
                    msg.setAttachmentType("application/dime");
                }
                AttachmentPart attachmentPart = msg.createAttachmentPart();
                // Every part is labelled image/jpeg regardless of its content.
                attachmentPart.setContent(new ByteArrayInputStream(buf), "image/jpeg");
                msg.addAttachmentPart(attachmentPart);
                index++;
            }

            SOAPHeader header = msg.getSOAPPart().getEnvelope().getHeader();

            if (header != null) {
                String xmlHeader = (String) ctxData.get("XML_HEADERS");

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

                    // The first element named EDEV_SOAP_HEADERS anywhere in the document, in
                    // document order, is used; if none exists the call fails with a
                    // JAXRPCException wrapping this message.
                    Node node = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
                    if (node == null)
                        throw new Exception("The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'");

                    // Add child elements of <EDEV_SOAP_HEADERS> to the SOAP envelope header
                    for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                        // Non-element children such as whitespace text are skipped; each element
                        // is converted and appended, and a null conversion result is dropped.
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
        } catch (JAXRPCException jse) {
            throw jse;
        } catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

}
