/*
 * Stand-in for the SOAP runtime's tokenizer of an XML stream, over a StAX reader.
 */
package com.idoox.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;

public class ReaderTokenizer implements Tokenizer {

    private final XMLStreamReader reader;

    public ReaderTokenizer(InputStream stream) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        reader = factory.createXMLStreamReader(stream);
    }

    public XMLStreamReader getStreamReader() {
        return reader;
    }

    public int next() throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return currentState();
    }

    public int currentState() {
        switch (reader.getEventType()) {
        case XMLStreamConstants.START_ELEMENT:
            return START_ELEMENT;
        case XMLStreamConstants.END_ELEMENT:
            return 3;
        default:
            return 0;
        }
    }

    public void readToken(Token token) {
        token.set(reader.getNamespaceURI(), reader.getLocalName());
    }
}
