/*
 * Stand-in for the SOAP runtime security layer's WS-Security configuration of a call, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface WSSEConf {

    ExternalSecurityTokensConf newExternalSecurityTokens();

    ExternalSecurityTokensConf getExternalSecurityTokens();

    void setExternalSecurityTokens(ExternalSecurityTokensConf externalSecurityTokens);

    Boolean getDisableCertCheck();

    void setDisableCertCheck(Boolean disableCertCheck);

    Boolean getIgnoreTimestampHeaderExpiration();

    void setIgnoreTimestampHeaderExpiration(Boolean ignoreTimestampHeaderExpiration);
}
