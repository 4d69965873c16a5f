/*
 * Stand-in for the SOAP runtime's XML tokenizer: moves over the elements of a document.
 */
package org.idoox.xml;

public interface Tokenizer {

    /** State at the start of an element. */
    int START_ELEMENT = 2;

    /** Moves to the next element start or end and returns the new state. */
    int next() throws Exception;

    int currentState();

    /** Fills token with the name of the element the tokenizer stands on. */
    void readToken(Token token);
}
