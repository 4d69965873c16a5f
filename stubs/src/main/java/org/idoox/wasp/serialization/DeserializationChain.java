/*
 * Stand-in for the SOAP runtime's chain of deserializers; here one XML deserializer serves all.
 */
package org.idoox.wasp.serialization;

public class DeserializationChain {

    public Object getNextDeserializerAs(String kind) {
        return new XMLDeserializer();
    }
}
