// Stand-in for the chat library's org.jivesoftware.smack.filter.PacketTypeFilter (the maker's Smack 3 fork): accepts packets of a class or its sub-classes.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {

    private final Class<?> packetType;

    public PacketTypeFilter(Class<?> packetType) {
        if (!Packet.class.isAssignableFrom(packetType)) {
            throw new IllegalArgumentException("Packet type must be a sub-class of Packet.");
        }
        this.packetType = packetType;
    }

    @Override
    public boolean accept(Packet packet) {
        return packetType.isInstance(packet);
    }
}
