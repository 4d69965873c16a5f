/*
 * Stand-in for the SOAP server runtime's access to the current call: one call context per thread.
 */
package org.systinet.wasp.webservice;

public class Current {

    private static final ThreadLocal<CallContext> CALL_CONTEXT = ThreadLocal.withInitial(CallContext::new);

    public static CallContext getCallContext() {
        return CALL_CONTEXT.get();
    }
}
