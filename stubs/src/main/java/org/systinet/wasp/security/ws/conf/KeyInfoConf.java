/*
 * Stand-in for the SOAP runtime security layer's key info (which security token a signature or key refers to), served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface KeyInfoConf {

    String getSecurityTokenId();

    void setSecurityTokenId(String securityTokenId);
}
