/*
 * Stand-in for the SOAP runtime's chain of serializers; here one XML serializer serves all.
 */
package org.idoox.wasp.serialization;

public class SerializationChain {

    public Object getNextSerializerAs(String kind) {
        return new XMLSerializer();
    }
}
