/*
 * Stand-in for the SOAP server runtime's lifecycle interface of a service implementation.
 */
package org.systinet.wasp.webservice;

public interface Initializable {

    void init(ServiceInstance serviceInstance);

    void destroy();
}
