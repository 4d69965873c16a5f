/*
 * Stand-in for the SOAP runtime's XML Schema: the schema types mapped to Java classes.
 */
package org.idoox.xml.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class Schema {

    private final Map<String, Type> typesByClass = new HashMap<>();

    public void addType(String className, Type type) {
        typesByClass.put(className, type);
    }

    /** The type mapped to the Java class, or null. */
    public Type getSchemaType(String className) {
        return typesByClass.get(className);
    }

    /** The type of that name, or null. */
    public Type getSchemaType(QName name) {
        for (Type type : typesByClass.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
