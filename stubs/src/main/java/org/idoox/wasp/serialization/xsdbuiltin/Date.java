/*
 * Stand-in for the SOAP runtime's xsd:date value type, made from and turned back into a java.util.Date.
 */
package org.idoox.wasp.serialization.xsdbuiltin;

public class Date {

    private final java.util.Date value;

    public Date(java.util.Date value) {
        this.value = value;
    }

    public java.util.Date toJavaUtilDate() {
        return value;
    }
}
