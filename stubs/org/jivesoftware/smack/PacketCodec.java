// Stand-in for the chat library's stanza writer and parser (the maker's Smack 3 fork writes and parses XML): here one
// packet is one line of JSON, {"class": "<packet class name>", "packet": <the packet object by Gson>}. The socket
// transport and the local chat-server replacement both use it, so both ends speak the same format.
package org.jivesoftware.smack;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jivesoftware.smack.packet.Packet;

public final class PacketCodec {

    private static final Gson GSON = new Gson();

    private PacketCodec() {
    }

    /** The packet as one line (no line break in it); its id is fixed first, as Smack does on sending. */
    public static String encode(Packet packet) {
        packet.getPacketID();
        JsonObject line = new JsonObject();
        line.addProperty("class", packet.getClass().getName());
        line.add("packet", GSON.toJsonTree(packet));
        return line.toString();
    }

    /** The packet a line holds; IllegalArgumentException when the line is not a packet. */
    public static Packet decode(String line) {
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            Class<?> type = Class.forName(o.get("class").getAsString(), false, PacketCodec.class.getClassLoader());
            if (!Packet.class.isAssignableFrom(type)) throw new IllegalArgumentException("Not a packet: " + type);
            return (Packet) GSON.fromJson(o.get("packet"), type);
        } catch (RuntimeException | ClassNotFoundException | LinkageError e) {
            throw new IllegalArgumentException("Bad packet line: " + line, e);
        }
    }

    /** A deep copy of the packet (through the wire format). */
    @SuppressWarnings("unchecked")
    public static <T extends Packet> T copy(T packet) {
        return (T) decode(encode(packet));
    }
}
