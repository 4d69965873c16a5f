/*
 * Stand-in for the SOAP runtime's XML deserializer: reads the element the tokenizer stands on as
 * an object of the given class, through JAXB.
 */
package org.idoox.wasp.serialization;

import javax.xml.bind.JAXBContext;

import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;

import com.idoox.xml.ReaderTokenizer;

public class XMLDeserializer {

    public Object deserialize(Tokenizer tokenizer, Token token, Class type, DeserializationContext context, DeserializationChain chain) throws Exception {
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(((ReaderTokenizer) tokenizer).getStreamReader(), type).getValue();
    }
}
