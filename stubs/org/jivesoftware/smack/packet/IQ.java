// Stand-in for the chat library's org.jivesoftware.smack.packet.IQ (the maker's Smack 3 fork): an info/query stanza.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public abstract class IQ extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /** The query child of this IQ, or null for an empty IQ. */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendCommonAttributes(buf);
        StringUtils.appendAttribute(buf, "type", type);
        buf.append('>');
        String child = getChildElementXML();
        if (child != null) buf.append(child);
        appendError(buf);
        buf.append("</iq>");
        return buf.toString();
    }
}
