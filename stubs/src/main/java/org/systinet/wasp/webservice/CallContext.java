/*
 * Stand-in for the SOAP server runtime's call context: the data of one call, shared by the
 * handlers and the service.
 */
package org.systinet.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class CallContext {

    /** Key of the transport connection (an org.idoox.transport.server.ServerConnection). */
    public static final String TRANSPORT_CONNECTION = "transport.connection";

    private final Map contextData = new HashMap();

    public Map getContextData() {
        return contextData;
    }
}
