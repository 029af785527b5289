// Stand-in for the chat library's org.jivesoftware.smack.XMPPException (the maker's Smack 3 fork).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {

    private XMPPError error = null;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(Throwable wrappedThrowable) {
        super(wrappedThrowable);
    }

    public XMPPException(XMPPError error) {
        super(error == null ? null : error.toString());
        this.error = error;
    }

    /** The server's error, or null when the failure was local (timeout, I/O, ...). */
    public XMPPError getXMPPError() {
        return error;
    }
}
