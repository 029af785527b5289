/*
 * Turns packets from the player's RTP queue into H.264 packets on the player's data queue, on its
 * own thread. Each packet must have 0x01 at index 1. Its 12-byte header is cut off, a start code
 * is put in front of the payload, a timestamp is read from the header, and SPS packets are flagged
 * as parameters. When the RTP queue yields nothing, the thread waits 10 ms once and on a second
 * miss calls next() on the queue.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.avc;

import com.jalrolix.citizens.hanoi.ui.decoder.data.DataStruct;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcSplitter extends Thread {
    public static final String TAG = AvcSplitter.class.getName();

    public final VtsPlayer player;
    /**
     * volatile so a stopSplitter call from another thread is seen by the loop.
     */
    public volatile boolean isRunning;

    public AvcSplitter(final VtsPlayer player) {
        this.player = player;
    }

    /**
     * Use this instead of start(), because run returns at once unless isRunning is already true.
     */
    public void startSplitter() {
        isRunning = true;
        start();
    }

    public void stopSplitter() {
        isRunning = false;
        interrupt();
    }

    public final boolean gotParams = false;
    public final boolean gotPPS = false;
    public final boolean gotSPS = false;
    public int retry = 0;

    @Override
    public void run() {
        try {
            if(!isRunning) return;
            while (!this.player.isStop() && isRunning) {
                final Object second = player.getRtpQueue().dequeue().second;
                if (second != null) {
                    retry = 0;
                    this.splitRtpPackage((DataStruct) second);
                } else if (retry < 1) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag; the loop still runs until isRunning or the
                        // player's stop state changes.
                        Thread.currentThread().interrupt();
                    }
                    ++retry;
                } else {
                    retry = 0;
                    player.getRtpQueue().next();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final byte[] NALUStartCode = new byte[]{0x00, 0x00, 0x00, 0x01};

    public final void splitRtpPackage(final DataStruct dataStruct) {
        if (dataStruct == null) {
            return;
        }
        final byte[] rtpData = dataStruct.getVideoData();
        // Any other value stops the whole splitter, not only this packet. An array shorter than 2
        // bytes throws, which ends run through its catch.
        if (rtpData[1] != 0x01){
            stopSplitter();
            return;
        }
        boolean isParams = false;

        // Now split out the NALUs
        if (rtpData.length > 12) {
            // Strip the 12-byte header and prefix the payload with a NALU start code
            final byte[] payload = Arrays.copyOfRange(rtpData, 12, rtpData.length);
            // Eight bytes are copied but getInt reads only the first four, rtpData[2..5],
            // big-endian and sign-extended; for example, 00 00 01 00 gives 256.
            final long timestamp = this.bytesToInt(Arrays.copyOfRange(rtpData, 2, 10));

            // H.264 NAL type is the low five bits; type 7 (SPS) marks a parameter packet. Packets
            // of 12 bytes or fewer are skipped, so payload is never empty here.
            final int nalu_type = (payload[0] & 0x1F);

            if (nalu_type == 7) {
                isParams = true;
            }
            // The leading start code is what VideoPacketNew.getStreamSettings skips with its first
            // getInt.
            this.onH264PackageReceived(new DataStruct(concatenateByteArrays(NALUStartCode, payload), timestamp, isParams));
        }
    }

    public final void onH264PackageReceived(final DataStruct dataStruct) {
        this.player.getDataQueue().enqueue(dataStruct);
    }

    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public final long bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }
}
