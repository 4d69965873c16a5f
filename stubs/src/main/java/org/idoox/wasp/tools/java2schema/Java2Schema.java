/*
 * Stand-in for the SOAP runtime's Java-to-schema mapper (the serializer only obtains one).
 */
package org.idoox.wasp.tools.java2schema;

public class Java2Schema {
}
