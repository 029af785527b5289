// Stand-in for the chat library's org.jivesoftware.smack.filter.PacketFilter (the maker's Smack 3 fork).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
    boolean accept(Packet packet);
}
