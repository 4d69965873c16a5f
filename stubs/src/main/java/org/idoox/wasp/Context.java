/*
 * Stand-in for the SOAP runtime's registry of components, looked up by interface name.
 */
package org.idoox.wasp;

import org.idoox.xml.TokenWriterFactory;
import org.idoox.xml.TokenizerFactory;

public class Context {

    public static Object getInstance(String name) throws ClassNotFoundException {
        if (name.equals("org.idoox.xml.TokenizerFactory")) {
            return new TokenizerFactory();
        }
        if (name.equals("org.idoox.xml.TokenWriterFactory")) {
            return new TokenWriterFactory();
        }
        throw new ClassNotFoundException(name);
    }
}
