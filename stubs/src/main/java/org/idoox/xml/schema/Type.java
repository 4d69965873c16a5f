/*
 * Stand-in for the SOAP runtime's XML Schema type: its name and kind.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

public class Type {

    private final QName name;

    public Type(QName name, short kind) {
        this.name = name;
    }

    public QName getName() {
        return name;
    }
}
