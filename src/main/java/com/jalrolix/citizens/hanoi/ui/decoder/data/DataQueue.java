package com.jalrolix.citizens.hanoi.ui.decoder.data;

import java.util.LinkedList;

/**
 * FIFO of video units. enqueue and dequeue never block; only fill waits, and every enqueue wakes
 * it so it can recheck the size.
 */
public class DataQueue {
    public final LinkedList<DataStruct> dataQueue = new LinkedList<>();

    public synchronized void enqueue(DataStruct data) {
        dataQueue.add(data);
        notifyAll();
    }

    /**
     * Returns null on an empty queue instead of waiting.
     */
    public synchronized DataStruct dequeue() {
        if (size() == 0) {
            return null;
        }
        return dataQueue.remove();
    }

    public synchronized int size() {
        return dataQueue.size();
    }

    /**
     * Blocks until at least frame units are queued. An interrupt re-asserts the flag and returns,
     * so a stopped decoder can leave its loop.
     */
    public synchronized void fill(int frame) {
        if (dataQueue == null) {
            return;
        }
        while (dataQueue.size() < frame) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public LinkedList<DataStruct> getDataQueue() {
        return dataQueue;
    }
}
