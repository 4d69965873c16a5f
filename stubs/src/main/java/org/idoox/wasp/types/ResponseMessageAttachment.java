/*
 * Stand-in for the SOAP runtime's attachment type of a response (see MessageAttachment).
 */
package org.idoox.wasp.types;

public class ResponseMessageAttachment extends MessageAttachment {
}
