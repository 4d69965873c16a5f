/*
 * Stand-in for the SOAP runtime's XML serializer: writes the object as the element named by the
 * context's current member, through JAXB.
 */
package org.idoox.wasp.serialization;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;

import com.idoox.xml.XmlWriter;

public class XMLSerializer {

    public void serialize(XmlWriter writer, Object object, SerializationContext context, SerializationChain chain) throws Exception {
        Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.marshal(new JAXBElement(context.getCurrentMember().getName(), object.getClass(), object), writer.getStreamWriter());
    }
}
