/*
 * Stand-in for the SOAP server runtime's base class of message handlers.
 */
package org.systinet.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;

public abstract class WaspGenericHandler extends GenericHandler {

    public QName[] getHeaders() {
        return new QName[0];
    }
}
