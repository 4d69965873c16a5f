/*
 * Stand-in for the SOAP runtime's exception for a schema that can't be read.
 */
package org.idoox.xml.schema;

public class SchemaException extends Exception {

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
