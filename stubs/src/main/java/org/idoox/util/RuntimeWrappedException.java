/*
 * Stand-in for the SOAP runtime's unchecked wrapper of a checked exception.
 */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
