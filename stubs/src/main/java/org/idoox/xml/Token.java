/*
 * Stand-in for the SOAP runtime's XML token: the name of an element.
 */
package org.idoox.xml;

public class Token {

    private String namespace;
    private String localName;

    public void set(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }
}
