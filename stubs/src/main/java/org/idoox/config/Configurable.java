/*
 * Stand-in for the SOAP server runtime's configuration node: a tree of named values that is read
 * and written through an interface of getters, setters and new... methods.
 */
package org.idoox.config;

public interface Configurable {

    /** Gives this node as the interface iface. */
    Object narrow(Class iface);
}
