/*
 * Stand-in for the SOAP runtime's exception of a failed WSDL-to-Java run.
 */
package org.idoox.wasp.tools.wsdl2java;

public class WSDL2JavaException extends Exception {

    public WSDL2JavaException(String message, Throwable cause) {
        super(message, cause);
    }
}
