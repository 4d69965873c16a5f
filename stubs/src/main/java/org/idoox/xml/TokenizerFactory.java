/*
 * Stand-in for the SOAP runtime's factory of XML tokenizers (here over StAX).
 */
package org.idoox.xml;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import com.idoox.xml.ReaderTokenizer;

public class TokenizerFactory {

    public Tokenizer getTokenizer(InputStream stream) throws XMLStreamException {
        return new ReaderTokenizer(stream);
    }

    public void releaseTokenizer(Tokenizer tokenizer) throws XMLStreamException {
        ((ReaderTokenizer) tokenizer).getStreamReader().close();
    }
}
