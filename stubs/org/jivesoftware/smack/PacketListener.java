// Stand-in for the chat library's org.jivesoftware.smack.PacketListener (the maker's Smack 3 fork).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
    void processPacket(Packet packet);
}
