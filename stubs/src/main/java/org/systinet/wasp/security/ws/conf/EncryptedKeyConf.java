/*
 * Stand-in for the SOAP runtime security layer's description of an encrypted key, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface EncryptedKeyConf {

    KeyInfoConf getKeyInfo();

    void setKeyInfo(KeyInfoConf keyInfo);
}
