/*
 * Stand-in for the SOAP runtime's factory of WSDL-to-Java generators.
 */
package org.idoox.wasp.tools.wsdl2java;

import com.idoox.wasp.tools.wsdl2java.WSDL2JavaImpl;

public class WSDL2JavaFactory {

    public static WSDL2Java newWSDL2Java() {
        return new WSDL2JavaImpl();
    }
}
