/*
 * Stand-in for the SOAP runtime security layer's description of a signature, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface SignatureConf {

    KeyInfoConf getKeyInfo();

    void setKeyInfo(KeyInfoConf keyInfo);
}
