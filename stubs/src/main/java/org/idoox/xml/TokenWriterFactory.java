/*
 * Stand-in for the SOAP runtime's factory of XML writers (here over StAX).
 */
package org.idoox.xml;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import com.idoox.xml.XmlWriter;

public class TokenWriterFactory {

    public XmlWriter getTokenWriter(OutputStream stream) throws XMLStreamException {
        return new XmlWriter(stream);
    }

    public void releaseTokenWriter(XmlWriter writer) throws XMLStreamException {
        writer.getStreamWriter().close();
    }
}
