/*
 * Stand-in for the SOAP runtime's WSDL-to-Java generator, built on wsdl4j.
 */
package com.idoox.wasp.tools.wsdl2java;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaException;

public class WSDL2JavaImpl implements WSDL2Java {

    private FileCompilerIO compilerIO;
    private Endpoint endpoint;
    private String backends;
    private String ifacesPackage;
    private String username;
    private String password;

    public void setCompilerIO(FileCompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setOutputBackends(String backends) {
        this.backends = backends;
    }

    public void setIfacesPackage(String ifacesPackage) {
        this.ifacesPackage = ifacesPackage;
    }

    public void setUnwrap(boolean unwrap) {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void process() throws WSDL2JavaException {
        throw new WSDL2JavaException("not written yet", null);
    }
}
