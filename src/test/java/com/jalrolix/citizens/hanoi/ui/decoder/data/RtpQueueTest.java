package com.jalrolix.citizens.hanoi.ui.decoder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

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
        assertTrue(queue.enqueue(1, second));
        assertTrue(queue.enqueue(0, first));

        assertSame(first, queue.dequeue().second);
        assertSame(second, queue.dequeue().second);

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
        for (long i = 1; i <= 101; i++) {
            queue.enqueueHevc(i, new DataStruct(new byte[]{(byte) i}));
        }
        DataStruct late = new DataStruct(new byte[]{9});
        assertTrue(queue.enqueueHevc(500, late));
        assertEquals(1, queue.rtpQueueHevc.size());
        assertSame(late, queue.dequeueHevc().second);
    }
}
