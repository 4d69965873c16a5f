/*
 * Stand-in for the SOAP runtime's WSDL-to-Java generator interface.
 */
package org.idoox.wasp.tools.wsdl2java;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;

public interface WSDL2Java {

    void setCompilerIO(FileCompilerIO compilerIO);

    void setEndpoint(Endpoint endpoint);

    /** "java" (an interface per port type) or "java-impl" (the service's implementation class). */
    void setOutputBackends(String backends);

    void setIfacesPackage(String packageName);

    void setUnwrap(boolean unwrap);

    void process() throws WSDL2JavaException;
}
