/*
 * Tests RtpQueue's ordering by sequence number and its overflow reset on the queue alone, then the
 * HEVC splitter of a VtsPlayer waiting on the queue for a late packet. The splitter test runs a
 * real thread and releases the player in finally, whatever the assertions do.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpQueueTest {

    @Test
    public void handsOutPacketsInSequenceOrderAndWaitsAtAGap() {
        RtpQueue queue = new RtpQueue();
        DataStruct first = new DataStruct(new byte[]{1});
        DataStruct second = new DataStruct(new byte[]{2});
        // Sequence 1 goes in before 0, yet dequeue still hands out 0 first.
        assertTrue(queue.enqueue(1, second));
        assertTrue(queue.enqueue(0, first));

        assertSame(first, queue.dequeue().second);
        assertSame(second, queue.dequeue().second);

        // Sequence 2 never comes: dequeue reports its number with a null packet rather than
        // skipping it, and next() moves the cursor past the gap.
        queue.enqueue(3, first);
        Pair<Long, DataStruct> gap = queue.dequeue();
        assertEquals(2L, (long) gap.first);
        assertNull(gap.second);
        queue.next();
        assertSame(first, queue.dequeue().second);
        assertFalse("a packet behind the cursor is refused", queue.enqueue(1, second));
    }

    @Test
    public void overflowDropsTheBacklogAndMovesTheCursorToTheNewPacket() {
        RtpQueue queue = new RtpQueue();
        // 101 packets in a row, then one with sequence 500: the backlog is dropped and the queue
        // holds only the new packet.
        for (long i = 1; i <= 101; i++) {
            queue.enqueueHevc(i, new DataStruct(new byte[]{(byte) i}));
        }
        DataStruct late = new DataStruct(new byte[]{9});
        assertTrue(queue.enqueueHevc(500, late));
        assertEquals(1, queue.rtpQueueHevc.size());
        assertSame(late, queue.dequeueHevc().second);
    }

    @Test
    public void theHevcSplitterWaitsForALatePacketOnceItHasTheParameterSets() throws Exception {
        VtsPlayer player = new VtsPlayer(null);
        RtpQueue queue = player.getRtpQueue();
        queue.enqueueHevc(0, hevc(0x40)); // VPS
        queue.enqueueHevc(1, hevc(0x42)); // SPS
        queue.enqueueHevc(2, hevc(0x44)); // PPS
        // Sequence 3 is left out, so the splitter stops at the gap after the three parameter sets
        // have gone out as one entry.
        queue.enqueueHevc(4, hevc(0x26)); // IDR slice; the packet before it comes late
        player.hevcSplitter.startSplitter();
        try {
            long end = System.currentTimeMillis() + 2000;
            while (player.getDataQueue().size() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertEquals("the parameter sets went out", 1, player.getDataQueue().size());
            // After half a second the cursor still waits at 3, so enqueueHevc accepts it instead
            // of refusing it as behind.
            Thread.sleep(500);
            assertTrue("a packet half a second late is still taken", queue.enqueueHevc(3, hevc(0x26)));
        } finally {
            player.releasePlayer();
        }
    }

    /** An RTP packet as the stream server sends it, with a two-byte HEVC NAL unit header. */
    static DataStruct hevc(int nalHeader) {
        // The two NAL header bytes sit at offsets 12 and 13, right after the fixed 12-byte RTP
        // header.
        return new DataStruct(new byte[]{(byte) 0x80, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) nalHeader, 1});
    }
}
