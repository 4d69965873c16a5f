/*
 * Stand-in for the SOAP runtime's serialization context: hands out the serializer chain of a class.
 */
package org.idoox.wasp.serialization;

public class SerializationContext extends SchemaContext {

    public SerializationChain getSerializationChain(Class type) {
        return new SerializationChain();
    }

    public void releaseSerializationChain(SerializationChain chain) {
    }
}
