// Stand-in for the chat library's org.jivesoftware.smack.packet.Packet (the maker's Smack 3 fork): the base of every stanza.
package org.jivesoftware.smack.packet;

import java.util.concurrent.atomic.AtomicLong;
import org.jivesoftware.smack.util.StringUtils;

public abstract class Packet {

    /** Marks a packet that deliberately carries no id. */
    public static final String ID_NOT_AVAILABLE = "ID_NOT_AVAILABLE";

    private static final String PREFIX = Long.toString(System.nanoTime() & 0xfffffL, 36) + "-";
    private static final AtomicLong ID = new AtomicLong();

    private String packetID = null;
    private String to = null;
    private String from = null;
    private XMPPError error = null;

    /** A fresh id: a per-process prefix and a counter. */
    public static String nextID() {
        return PREFIX + ID.incrementAndGet();
    }

    /** As in Smack 3, an id is made on first read when none was set. */
    public String getPacketID() {
        if (ID_NOT_AVAILABLE.equals(packetID)) return null;
        if (packetID == null) packetID = nextID();
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    /** The packet as an XML stanza. */
    public abstract String toXML();

    /** id, to and from as attributes. */
    protected void appendCommonAttributes(StringBuilder buf) {
        StringUtils.appendAttribute(buf, "id", getPacketID());
        StringUtils.appendAttribute(buf, "to", to);
        StringUtils.appendAttribute(buf, "from", from);
    }

    /** The error child, when set. */
    protected void appendError(StringBuilder buf) {
        if (error != null) buf.append(error.toXML());
    }

    @Override
    public String toString() {
        return toXML();
    }
}
