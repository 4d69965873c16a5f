/*
 * Stand-in for the SOAP server runtime's SOAP 1.1 message: a SAAJ message that also carries the
 * attachment type (DIME or MIME). Like the runtime, it keeps an attachment's content as raw bytes
 * whatever its MIME type, so image/jpeg parts are set and read as streams.
 */
package org.systinet.wasp.soap;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.MailcapCommandMap;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;

public class WaspSOAPMessage extends Message1_1Impl {

    static {
        ((MailcapCommandMap) CommandMap.getDefaultCommandMap())
                .addMailcap("image/jpeg;;x-java-content-handler=" + StreamHandler.class.getName());
    }

    private String attachmentType = "multipart/related";

    public WaspSOAPMessage() {
        super();
    }

    public WaspSOAPMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        super(headers, in);
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    /** Passes an attachment's bytes through as a stream, both ways. */
    public static class StreamHandler implements DataContentHandler {

        private static final ActivationDataFlavor FLAVOR = new ActivationDataFlavor(InputStream.class, "image/jpeg", "image/jpeg");

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { FLAVOR };
        }

        public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException {
            return getContent(ds);
        }

        public Object getContent(DataSource ds) throws IOException {
            return new ByteArrayInputStream(ds.getInputStream().readAllBytes());
        }

        public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
            if (obj instanceof byte[]) {
                os.write((byte[]) obj);
            } else {
                ((InputStream) obj).transferTo(os);
            }
        }
    }
}
