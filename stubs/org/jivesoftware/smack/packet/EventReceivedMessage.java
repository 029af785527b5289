// Stand-in for the chat library's org.jivesoftware.smack.packet.EventReceivedMessage (the maker's Smack 3 fork): the server's acknowledgement that it received the message whose packet id it carries in <id>.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class EventReceivedMessage extends Packet {

    public static final String NAMESPACE = "reeng:received";

    /** The packet id of the acknowledged message. */
    private String receivedId;

    public EventReceivedMessage() {
    }

    public EventReceivedMessage(String receivedId) {
        this.receivedId = receivedId;
    }

    public String getReceivedId() {
        return receivedId;
    }

    public void setReceivedId(String receivedId) {
        this.receivedId = receivedId;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        buf.append("><received");
        StringUtils.appendAttribute(buf, "xmlns", NAMESPACE);
        buf.append('>');
        StringUtils.appendElement(buf, "id", receivedId == null ? "" : receivedId);
        buf.append("</received>");
        appendError(buf);
        buf.append("</message>");
        return buf.toString();
    }
}
