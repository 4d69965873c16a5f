/*
 * Stand-in for the SOAP runtime security layer's set of external security tokens, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface ExternalSecurityTokensConf {

    SecurityTokenConf[] getSecurityTokens();

    void setSecurityTokens(SecurityTokenConf[] securityTokens);
}
