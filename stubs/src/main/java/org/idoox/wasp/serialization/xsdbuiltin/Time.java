/*
 * Stand-in for the SOAP runtime's xsd:time value type, made from and turned back into a java.util.Date.
 */
package org.idoox.wasp.serialization.xsdbuiltin;

public class Time {

    private final java.util.Date value;

    public Time(java.util.Date value) {
        this.value = value;
    }

    public java.util.Date toJavaUtilDate() {
        return value;
    }
}
