/*
 * Stand-in for the SOAP runtime's attachment parameter type: the attachment's data as a stream.
 */
package org.idoox.wasp.types;

import java.io.InputStream;

public class MessageAttachment {

    private InputStream data;

    public Object getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
