/*
 * Stand-in for the SOAP runtime's client endpoint: where a WSDL or service is found (a file path
 * or a URL).
 */
package org.idoox.transport.client;

public class Endpoint {

    private final String location;

    public Endpoint(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
