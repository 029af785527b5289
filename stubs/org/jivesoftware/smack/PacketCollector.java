// Stand-in for the chat library's org.jivesoftware.smack.PacketCollector (the maker's Smack 3 fork): queues the incoming packets a filter accepts until they are read.
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PacketCollector {

    private static final int MAX_PACKETS = 65536;

    private final PacketFilter packetFilter;
    private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<>(MAX_PACKETS);
    private final XMPPConnection connection;
    private volatile boolean cancelled = false;

    protected PacketCollector(XMPPConnection connection, PacketFilter packetFilter) {
        this.connection = connection;
        this.packetFilter = packetFilter;
    }

    /** Stops collecting; the collector is removed from its connection. */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    /** Waits up to timeout milliseconds; null when nothing came. */
    public Packet nextResult(int timeout) {
        return nextResult((long) timeout);
    }

    /** Waits up to timeout milliseconds; null when nothing came. */
    public Packet nextResult(long timeout) {
        try {
            return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Called by the connection for each incoming packet. */
    protected void processPacket(Packet packet) {
        if (packet == null || cancelled) return;
        if (packetFilter == null || packetFilter.accept(packet)) {
            while (!resultQueue.offer(packet)) {
                resultQueue.poll();
            }
        }
    }
}
