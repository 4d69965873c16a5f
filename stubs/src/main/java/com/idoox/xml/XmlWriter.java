/*
 * Stand-in for the SOAP runtime's XML writer, over a StAX writer in UTF-8.
 */
package com.idoox.xml;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlWriter {

    private final XMLStreamWriter writer;

    public XmlWriter(OutputStream stream) throws XMLStreamException {
        writer = XMLOutputFactory.newFactory().createXMLStreamWriter(stream, "UTF-8");
    }

    public XMLStreamWriter getStreamWriter() {
        return writer;
    }

    public void flush() throws XMLStreamException {
        writer.flush();
    }
}
