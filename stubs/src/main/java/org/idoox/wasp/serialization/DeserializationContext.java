/*
 * Stand-in for the SOAP runtime's deserialization context: hands out the deserializer chain of a
 * class and the class loader the classes come from.
 */
package org.idoox.wasp.serialization;

public class DeserializationContext extends SchemaContext {

    private ClassLoader classLoader;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public DeserializationChain getDeserializationChain(Class type) {
        return new DeserializationChain();
    }

    public void releaseDeserializationChain(DeserializationChain chain) {
    }
}
