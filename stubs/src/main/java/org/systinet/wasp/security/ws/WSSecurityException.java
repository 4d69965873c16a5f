/*
 * Stand-in for the SOAP runtime security layer's exception: a fault code and a message.
 */
package org.systinet.wasp.security.ws;

public class WSSecurityException extends Exception {

    public WSSecurityException(String faultCode, String message) {
        super(message);
    }
}
