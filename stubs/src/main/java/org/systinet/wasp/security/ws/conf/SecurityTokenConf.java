/*
 * Stand-in for the SOAP runtime security layer's security token description, served by Configurable.narrow.
 */
package org.systinet.wasp.security.ws.conf;

public interface SecurityTokenConf {

    String getWsuId();

    void setWsuId(String wsuId);

    String getType();

    void setType(String type);
}
