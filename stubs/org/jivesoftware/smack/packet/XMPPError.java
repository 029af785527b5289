// Stand-in for the chat library's org.jivesoftware.smack.packet.XMPPError (the maker's Smack 3 fork): an error code and message.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class XMPPError {

    private final int code;
    private final String message;

    public XMPPError(int code) {
        this(code, null);
    }

    public XMPPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        StringUtils.appendAttribute(buf, "code", code);
        buf.append('>');
        if (message != null) buf.append("<text>").append(StringUtils.escapeForXML(message)).append("</text>");
        buf.append("</error>");
        return buf.toString();
    }

    @Override
    public String toString() {
        return message == null ? String.valueOf(code) : code + " " + message;
    }
}
