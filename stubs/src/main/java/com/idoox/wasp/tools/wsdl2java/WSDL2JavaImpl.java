/*
 * Stand-in for the SOAP runtime's WSDL-to-Java generator, built on wsdl4j.
 *
 * process() reads the WSDL at the endpoint (a file path or a URL; with a non-empty user name it
 * is fetched with HTTP Basic credentials) and writes into the ifaces package's folder (package
 * a.b gives <compiler IO folder>/a/b):
 *   backend "java":      one interface per port type;
 *   backend "java-impl": <ServiceName>Impl per WSDL service, a plain class (no implements clause,
 *                        no brace before its body) with one method per operation of its ports'
 *                        port types, each header on one line and a body without braces, and
 *                        <ServiceName>Impl.xmap listing the classes made for schema types.
 * Parameters are named after the WSDL parts: the input parts in order (a part also in the output
 * message is IN/OUT and becomes a holder), then the output-only parts as OUT holders, except the
 * first output-only part, which is the return value (void when there is none).
 * Types: the xsd simple types in SIMPLE_TYPES, for a part given by type or by an element of that
 * type. A part given by an element of a complex type (a sequence of elements of those simple types
 * but date and time, named or anonymous) gets a bean in the ifaces package, named after the type
 * (an anonymous type after its element), with a public field per element and a no-argument
 * constructor, and listed in the xmap. Holders are javax.xml.rpc.holders.*Holder, and for date, time
 * and beans a holder class generated in the same package with a public field value, getValue() and
 * setValue().
 */
package com.idoox.wasp.tools.wsdl2java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WSDL2JavaImpl implements WSDL2Java {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** xsd type, Java type, holder class ("" for a holder generated in the ifaces package). */
    private static final String[][] SIMPLE_TYPES = {
        {"string", "java.lang.String", "javax.xml.rpc.holders.StringHolder"},
        {"int", "int", "javax.xml.rpc.holders.IntHolder"},
        {"long", "long", "javax.xml.rpc.holders.LongHolder"},
        {"short", "short", "javax.xml.rpc.holders.ShortHolder"},
        {"byte", "byte", "javax.xml.rpc.holders.ByteHolder"},
        {"boolean", "boolean", "javax.xml.rpc.holders.BooleanHolder"},
        {"float", "float", "javax.xml.rpc.holders.FloatHolder"},
        {"double", "double", "javax.xml.rpc.holders.DoubleHolder"},
        {"integer", "java.math.BigInteger", "javax.xml.rpc.holders.BigIntegerHolder"},
        {"base64Binary", "byte[]", "javax.xml.rpc.holders.ByteArrayHolder"},
        {"date", "org.idoox.wasp.serialization.xsdbuiltin.Date", ""},
        {"time", "org.idoox.wasp.serialization.xsdbuiltin.Time", ""}};

    private FileCompilerIO compilerIO;
    private Endpoint endpoint;
    private String backends;
    private String ifacesPackage;
    private String username;
    private String password;
    private Definition definition;

    /** Holder classes to generate: simple name to the type of their value field. */
    private TreeMap<String, String> holders;
    /** Beans to generate: simple name to their field declarations. */
    private TreeMap<String, String> beans;
    /** One xmap entry per class made for a schema type: class, namespace, name. */
    private List<String[]> xmapTypes;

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
        try {
            definition = read();
            File folder = new File(compilerIO.getDirectory(), ifacesPackage.replace('.', '/'));
            folder.mkdirs();
            holders = new TreeMap<>();
            beans = new TreeMap<>();
            xmapTypes = new ArrayList<>();
            List<String> kinds = Arrays.asList(backends.split("\\s*,\\s*"));
            if (kinds.contains("java")) {
                for (Object o : definition.getPortTypes().values()) {
                    PortType portType = (PortType) o;
                    String name = portType.getQName().getLocalPart();
                    StringBuilder body = new StringBuilder();
                    for (Object op : portType.getOperations()) {
                        body.append("\n\t").append(header((Operation) op)).append(";\n");
                    }
                    write(folder, name + ".java", "public interface " + name + " {\n" + body + "}\n");
                }
            }
            if (kinds.contains("java-impl")) {
                if (definition.getServices().isEmpty()) {
                    throw new WSDL2JavaException("The WSDL " + endpoint.getLocation() + " defines no service", null);
                }
                for (Object o : definition.getServices().values()) {
                    writeImpl(folder, (Service) o);
                }
            }
            for (String holder : holders.keySet()) {
                write(folder, holder + ".java", "public class " + holder + " implements javax.xml.rpc.holders.Holder {\n"
                        + "\n\tpublic " + holders.get(holder) + " value;\n"
                        + "\n\tpublic " + holder + "() {\n\t}\n"
                        + "\n\tpublic " + holder + "(" + holders.get(holder) + " value) {\n\t\tthis.value = value;\n\t}\n"
                        + "\n\tpublic " + holders.get(holder) + " getValue() {\n\t\treturn value;\n\t}\n"
                        + "\n\tpublic void setValue(" + holders.get(holder) + " value) {\n\t\tthis.value = value;\n\t}\n}\n");
            }
            for (String bean : beans.keySet()) {
                write(folder, bean + ".java", "public class " + bean + " {\n" + beans.get(bean) + "\n\tpublic " + bean + "() {\n\t}\n}\n");
            }
        } catch (WSDLException | IOException e) {
            throw new WSDL2JavaException("Cannot generate Java from the WSDL " + endpoint.getLocation() + ": " + e, e);
        }
    }

    private Definition read() throws WSDLException, IOException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        String location = endpoint.getLocation();
        if (username == null || username.isEmpty()) {
            return reader.readWSDL(location);
        }
        URLConnection connection = new URL(location).openConnection();
        String credentials = username + ":" + (password == null ? "" : password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        byte[] wsdl;
        try (InputStream in = connection.getInputStream()) {
            wsdl = in.readAllBytes();
        }
        return reader.readWSDL(location, new InputSource(new ByteArrayInputStream(wsdl)));
    }

    private void writeImpl(File folder, Service service) throws WSDL2JavaException, IOException {
        String name = service.getQName().getLocalPart() + "Impl";
        Set<PortType> portTypes = new LinkedHashSet<>();
        for (Object port : service.getPorts().values()) {
            portTypes.add(((Port) port).getBinding().getPortType());
        }
        StringBuilder body = new StringBuilder();
        for (PortType portType : portTypes) {
            for (Object o : portType.getOperations()) {
                Operation operation = (Operation) o;
                String header = header(operation);
                String type = header.substring("public ".length(), header.indexOf(' ', "public ".length()));
                // The body holds no brace: the builder cuts the class at the first '}' after the
                // last header.
                String value = type.equals("void") ? null : type.equals("boolean") ? "false" : type.indexOf('.') < 0 && !type.endsWith("[]") ? "0" : "null";
                body.append("\n\t").append(header).append(" {\n").append(value == null ? "" : "\t\treturn " + value + ";\n").append("\t}\n");
            }
        }
        write(folder, name + ".java", "public class " + name + " {\n" + body + "}\n");
        StringBuilder xmap = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xmap>\n");
        for (String[] type : xmapTypes) {
            xmap.append("  <type class=\"").append(type[0]).append("\" namespace=\"").append(type[1]).append("\" name=\"").append(type[2]).append("\"/>\n");
        }
        try (Writer out = new FileWriter(new File(folder, name + ".xmap"), StandardCharsets.UTF_8)) {
            out.write(xmap.append("</xmap>\n").toString());
        }
    }

    /** "public <return type> <operation>(<type> <part>, ...)" */
    private String header(Operation operation) throws WSDL2JavaException {
        List<?> inputs = parts(operation.getInput() == null ? null : operation.getInput().getMessage());
        List<?> outputs = parts(operation.getOutput() == null ? null : operation.getOutput().getMessage());
        Set<String> inputNames = new LinkedHashSet<>();
        Set<String> outputNames = new LinkedHashSet<>();
        for (Object o : outputs) {
            outputNames.add(((Part) o).getName());
        }
        List<String> params = new ArrayList<>();
        for (Object o : inputs) {
            Part part = (Part) o;
            inputNames.add(part.getName());
            boolean inOut = outputNames.contains(part.getName());
            params.add((inOut ? holderType(operation, part) : javaType(operation, part)) + " " + part.getName());
        }
        String returnType = null;
        for (Object o : outputs) {
            Part part = (Part) o;
            if (inputNames.contains(part.getName())) {
                continue;
            }
            if (returnType == null) {
                returnType = javaType(operation, part);
            } else {
                params.add(holderType(operation, part) + " " + part.getName());
            }
        }
        return "public " + (returnType == null ? "void" : returnType) + " " + operation.getName() + "(" + String.join(", ", params) + ")";
    }

    private static List<?> parts(Message message) {
        return message == null ? Collections.emptyList() : message.getOrderedParts(null);
    }

    private String javaType(Operation operation, Part part) throws WSDL2JavaException {
        return type(operation, part)[1];
    }

    private String holderType(Operation operation, Part part) throws WSDL2JavaException {
        String[] simple = type(operation, part);
        if (!simple[2].isEmpty()) {
            return simple[2];
        }
        String holder = simple[1].substring(simple[1].lastIndexOf('.') + 1) + "Holder";
        holders.put(holder, simple[1]);
        return ifacesPackage + "." + holder;
    }

    /** The SIMPLE_TYPES entry of the part's type, or {type name, bean class, ""} for a complex type. */
    private String[] type(Operation operation, Part part) throws WSDL2JavaException {
        QName type = part.getTypeName();
        Element element = part.getElementName() == null ? null : declaration("element", part.getElementName());
        Element complex = null;
        if (element != null) {
            type = typeName(element);
            List<Element> anonymous = children(element, "complexType");
            if (type == null && !anonymous.isEmpty()) {
                type = part.getElementName();
                complex = anonymous.get(0);
            } else if (type != null) {
                complex = declaration("complexType", type);
            }
        }
        String bean = complex == null ? null : bean(type, complex);
        if (bean != null) {
            return new String[] {type.getLocalPart(), bean, ""};
        }
        if (simple(type) != null) {
            return simple(type);
        }
        throw new WSDL2JavaException("Part " + part.getName() + " of operation " + operation.getName() + " has type "
                + (type != null ? type : "element " + part.getElementName()) + ", which is not supported", null);
    }

    private static String[] simple(QName type) {
        if (type != null && XSD.equals(type.getNamespaceURI())) {
            for (String[] simple : SIMPLE_TYPES) {
                if (simple[0].equals(type.getLocalPart())) {
                    return simple;
                }
            }
        }
        return null;
    }

    /** The bean class for a sequence of simple elements, noted for writing and for the xmap; null for any other type. */
    private String bean(QName type, Element complex) {
        List<Element> sequence = children(complex, "sequence");
        if (sequence.size() != 1 || children(complex, null).size() != 1) {
            return null;
        }
        String name = Character.toUpperCase(type.getLocalPart().charAt(0)) + type.getLocalPart().substring(1);
        StringBuilder fields = new StringBuilder();
        for (Element field : children(sequence.get(0), null)) {
            String[] simple = simple(typeName(field));
            if (!"element".equals(field.getLocalName()) || simple == null || simple[2].isEmpty()) {
                return null;
            }
            fields.append("\n\tpublic ").append(simple[1]).append(' ').append(field.getAttribute("name")).append(";\n");
        }
        if (beans.put(name, fields.toString()) == null) {
            xmapTypes.add(new String[] {ifacesPackage + "." + name, type.getNamespaceURI(), type.getLocalPart()});
        }
        return ifacesPackage + "." + name;
    }

    /** The schema's top-level declaration of that kind and name, or null. */
    private Element declaration(String kind, QName name) {
        if (definition.getTypes() != null) {
            for (Object o : definition.getTypes().getExtensibilityElements()) {
                Element schema = o instanceof Schema ? ((Schema) o).getElement() : null;
                if (schema != null && name.getNamespaceURI().equals(schema.getAttribute("targetNamespace"))) {
                    for (Element child : children(schema, kind)) {
                        if (child.getAttribute("name").equals(name.getLocalPart())) {
                            return child;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The xsd child elements of that local name (null: all), leaving out annotations. */
    private static List<Element> children(Element parent, String kind) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && XSD.equals(node.getNamespaceURI()) && !"annotation".equals(node.getLocalName())
                    && (kind == null || kind.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** The QName of the declaration's type attribute, or null. */
    private static QName typeName(Element declaration) {
        String type = declaration.getAttribute("type");
        int colon = type.indexOf(':');
        return type.isEmpty() ? null : new QName(declaration.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon)), type.substring(colon + 1));
    }

    private void write(File folder, String file, String body) throws IOException {
        try (Writer out = new FileWriter(new File(folder, file))) {
            out.write("package " + ifacesPackage + ";\n\n" + body);
        }
    }
}
