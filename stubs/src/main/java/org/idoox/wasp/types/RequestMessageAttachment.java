/*
 * Stand-in for the SOAP runtime's attachment type of a request (see MessageAttachment).
 */
package org.idoox.wasp.types;

public class RequestMessageAttachment extends MessageAttachment {
}
