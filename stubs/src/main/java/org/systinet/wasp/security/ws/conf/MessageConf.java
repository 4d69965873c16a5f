/*
 * Stand-in for the SOAP runtime security layer's configuration of an incoming message's security, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface MessageConf {

    SignatureConf[] getSignatures();

    void setSignatures(SignatureConf[] signatures);

    EncryptedKeyConf[] getEncryptedKeys();

    void setEncryptedKeys(EncryptedKeyConf[] encryptedKeys);

    SecurityTokenConf[] getSecurityTokens();

    void setSecurityTokens(SecurityTokenConf[] securityTokens);
}
