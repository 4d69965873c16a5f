/*
 * Stand-in for the SOAP server runtime's configuration factory. A node maps names to values:
 * getX() reads value x (a nested node comes back narrowed to the return type), setX(v) stores it,
 * newX() makes a fresh node of the return type.
 */
package org.idoox.config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Configurator {

    public static Configurable newRuntimeConfigurable() {
        return new TreeNode();
    }

    /** The host's side: a node built from an element, attributes as values, child elements as nested nodes. */
    public static Configurable newConfigurable(Element element) {
        TreeNode node = new TreeNode();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            node.values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.values.put(child.getNodeName(), newConfigurable((Element) child));
            }
        }
        return node;
    }

    private static class TreeNode implements Configurable {

        final Map<String, Object> values = new HashMap<>();

        public Object narrow(Class iface) {
            return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface, Configurable.class },
                    (proxy, method, args) -> invoke(method, args));
        }

        private Object invoke(Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Configurable.class) {
                return narrow((Class) args[0]);
            }
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? Boolean.valueOf(args[0] == this) : name.equals("hashCode") ? Integer.valueOf(hashCode()) : toString();
            }
            String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            if (name.startsWith("set")) {
                values.put(key, args[0]);
                return null;
            }
            if (name.startsWith("new")) {
                return new TreeNode().narrow(method.getReturnType());
            }
            Object value = values.get(key);
            if (value instanceof TreeNode && !method.getReturnType().isInstance(value)) {
                return ((TreeNode) value).narrow(method.getReturnType());
            }
            return value;
        }
    }
}
