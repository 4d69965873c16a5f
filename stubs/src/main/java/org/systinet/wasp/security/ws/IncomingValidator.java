/*
 * Stand-in for the SOAP runtime security layer's hook that checks an incoming message.
 */
package org.systinet.wasp.security.ws;

import org.systinet.wasp.security.ws.conf.MessageConf;

public interface IncomingValidator {

    void validate(MessageConf messageConf) throws WSSecurityException;
}
