/*
 * Stand-in for the SOAP server runtime's transport connection of the current call.
 */
package org.idoox.transport.server;

public interface ServerConnection {

    String getClientAddress();
}
