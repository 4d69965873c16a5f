/*
 * Stand-in for the SOAP runtime's factory of Java-to-schema mappers.
 */
package org.idoox.wasp.tools.java2schema;

public class Java2SchemaFactory {

    public static Java2Schema newJava2Schema() {
        return new Java2Schema();
    }
}
