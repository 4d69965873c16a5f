/*
 * Stand-in for the SOAP runtime's XML Schema member: an element name and its type.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

public class Member {

    private final QName name;
    private final Type type;

    public Member(QName name, Type type) {
        this.name = name;
        this.type = type;
    }

    public QName getName() {
        return name;
    }
}
