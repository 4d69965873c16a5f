/*
 * Stand-in for the SOAP runtime's serialization repository, which makes the contexts.
 */
package org.idoox.wasp.serialization;

public class SerializationRepository {

    public SerializationContext createSerializationContext(Object parent, Object properties) {
        return new SerializationContext();
    }

    public DeserializationContext createDeserializationContext(Object parent, Object properties) {
        return new DeserializationContext();
    }
}
