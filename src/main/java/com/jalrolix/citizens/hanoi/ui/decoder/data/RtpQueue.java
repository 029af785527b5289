/*
 * Reorders packets by sequence number for a consumer thread, keeping two independent channels, a
 * general one and an HEVC one, each a sorted map with its own expected-number cursor. Producers
 * call enqueue, which wakes waiters. The consumer calls dequeue to take the packet at the cursor
 * and, when that packet is late or lost, calls next to skip ahead. All map and cursor access goes
 * through the instance monitor.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.data;

import android.util.Pair;

import java.util.SortedMap;
import java.util.TreeMap;

public class RtpQueue {

    public long nextPackageNumber = 0;
    public SortedMap<Long, DataStruct> rtpQueue = new TreeMap<>();

    public long nextPackageNumberAudio = 0;

    public long nextPackageNumberHevc = 0;
    public SortedMap<Long, DataStruct> rtpQueueHevc = new TreeMap<>();

    public synchronized boolean enqueue(long nextPackageNumber, DataStruct rtpStruct) {
        // More than 100 buffered packets means the cursor is stuck, so the map is dropped and the
        // cursor jumps to the arriving number; that packet is then accepted below.
        if (rtpQueue.size() > 100) {
            rtpQueue.clear();
            this.nextPackageNumber = nextPackageNumber;
        }
        // Packets behind the cursor are rejected: with cursor 50, packet 49 returns false, while
        // 53 is stored to wait for 50 to 52.
        if (nextPackageNumber >= this.nextPackageNumber) {
            rtpQueue.put(nextPackageNumber, rtpStruct);
            notifyAll();
            return true;
        }

        return false;
    }

    /**
     * Blocks while the map is empty, until an interrupt. If the cursor key is absent, returns
     * (cursor, null) without advancing, so the caller can wait for the late packet or call next().
     */
    public synchronized Pair<Long, DataStruct> dequeue() {
        while (rtpQueue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // After an interrupt the map may still be empty, and the call then returns (cursor, null).
        Pair<Long, DataStruct> ret = new Pair<>(this.nextPackageNumber, null);
        if (rtpQueue.containsKey(this.nextPackageNumber)) {
            ret = new Pair<>(this.nextPackageNumber, rtpQueue
                    .remove(this.nextPackageNumber));
            this.nextPackageNumber++;
        }
        return ret;
    }

    public synchronized void next() {
        rtpQueue.remove(this.nextPackageNumber);
        if (rtpQueue.size() > 0) {
            // Jumps to the smallest buffered number: cursor 50 with keys {52, 53} becomes 52. With
            // nothing buffered, the cursor just advances by one.
            this.nextPackageNumber = rtpQueue.firstKey();
        } else {
            nextPackageNumber++;
        }
    }

    public synchronized void empty()
    {
        rtpQueue.clear();
    }

    /**
     * Same rules as enqueue for the HEVC map and cursor. notifyAll also wakes waiters of the other
     * channel, which recheck their own map and wait again.
     */
    public synchronized boolean enqueueHevc(long nextPackageNumber, DataStruct rtpStruct) {
        if (rtpQueueHevc.size() > 100) {
            rtpQueueHevc.clear();
            this.nextPackageNumberHevc = nextPackageNumber;
        }
        if (nextPackageNumber >= this.nextPackageNumberHevc) {
            rtpQueueHevc.put(nextPackageNumber, rtpStruct);
            notifyAll();
            return true;
        }

        return false;
    }

    public synchronized Pair<Long, DataStruct> dequeueHevc() {
        while (rtpQueueHevc.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Pair<Long, DataStruct> ret = new Pair<>(this.nextPackageNumberHevc, null);
        if (rtpQueueHevc.containsKey(this.nextPackageNumberHevc)) {
            ret = new Pair<>(this.nextPackageNumberHevc, rtpQueueHevc
                    .remove(this.nextPackageNumberHevc));
            this.nextPackageNumberHevc++;
        }
        return ret;
    }

    public synchronized void nextHevc() {
        rtpQueueHevc.remove(this.nextPackageNumberHevc);
        if (rtpQueueHevc.size() > 0) {
            this.nextPackageNumberHevc = rtpQueueHevc.firstKey();
        } else {
            nextPackageNumberHevc++;
        }
    }

    public synchronized void emptyHevc()
    {
        rtpQueueHevc.clear();
    }

}
