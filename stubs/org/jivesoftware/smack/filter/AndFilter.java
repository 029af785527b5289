// Stand-in for the chat library's org.jivesoftware.smack.filter.AndFilter (the maker's Smack 3 fork): accepts a packet when every filter does.
package org.jivesoftware.smack.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jivesoftware.smack.packet.Packet;

public class AndFilter implements PacketFilter {

    private final List<PacketFilter> filters = new ArrayList<>();

    public AndFilter(PacketFilter... filters) {
        for (PacketFilter f : filters) {
            if (f == null) throw new IllegalArgumentException("Parameter cannot be null.");
        }
        this.filters.addAll(Arrays.asList(filters));
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter f : filters) {
            if (!f.accept(packet)) return false;
        }
        return true;
    }
}
