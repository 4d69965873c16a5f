/*
 * Stand-in for the SOAP server runtime's deployed service instance, which hands the service its
 * configuration (the descriptor's service-instance element).
 */
package org.systinet.wasp.webservice;

import org.idoox.config.Configurable;

public class ServiceInstance {

    private final Configurable configurable;

    public ServiceInstance(Configurable configurable) {
        this.configurable = configurable;
    }

    public Configurable getConfigurable() {
        return configurable;
    }
}
