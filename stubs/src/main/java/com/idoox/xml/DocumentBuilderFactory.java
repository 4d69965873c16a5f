/*
 * Stand-in for the SOAP runtime's access to a DOM parser factory.
 */
package com.idoox.xml;

public class DocumentBuilderFactory {

    public static javax.xml.parsers.DocumentBuilderFactory newInstance() {
        return javax.xml.parsers.DocumentBuilderFactory.newInstance();
    }
}
