/*
 * Stand-in for the SAAJ utility that turns a DOM element into a SAAJ element.
 */
package org.apache.ws.util;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import org.w3c.dom.Element;

public class SaajUtils {

    public static SOAPElement toSOAPElement(Element element) throws SOAPException {
        return SOAPFactory.newInstance().createElement(element);
    }
}
