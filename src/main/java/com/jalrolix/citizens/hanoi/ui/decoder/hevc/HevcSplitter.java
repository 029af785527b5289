/*
 * Runs a thread that pulls HEVC RTP packets in sequence order from the player's RtpQueue and
 * regroups their NAL units into decoder units on the player's DataQueue. splitRtpPackage strips
 * the RTP header, reads the NAL unit type and drives a small state machine. VPS, SPS and PPS are
 * collected into one parameter-set unit, and consecutive IDR packets into one IDR unit. Trailing
 * packets are either sent one by one or batched to match the IDR packet count. Each NAL unit gets
 * the 4-byte start code prefixed before it is joined.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.hevc;

import android.util.Pair;

import com.jalrolix.citizens.hanoi.ui.decoder.data.DataStruct;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class HevcSplitter extends Thread {

    public static final String TAG = HevcSplitter.class
            .getName();

    public VtsPlayer vtsPlayer;

    /**
     * Volatile because stopSplitter writes it from another thread while run reads it.
     */
    public volatile boolean isRunning;

    public static final byte[] NALUStartCode = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01 };

    /**
     * Once a full parameter set has been seen, gotParams stays true and raises the retry limit.
     * gotVPS and gotSPS enforce the order VPS, SPS, PPS, and gotPPS gates all picture data.
     */
    public boolean gotParams = false;
    public boolean gotVPS = false;
    public boolean gotPPS = false;
    public boolean gotSPS = false;

    public byte[] paramSet;
    public byte[] idrSet;
    public byte[] pSet;
    /**
     * countIdr is how many consecutive IDR packets formed the last IDR unit. countPframe counts
     * the trailing packets collected into pSet toward that same number.
     */
    public int countIdr;
    public int countPframe;
    public int lastNalType;

    public int retry = 0;

    public HevcSplitter(VtsPlayer player) {
        this.vtsPlayer = player;
    }

    public void startSplitter() {
        this.isRunning = true;
        this.start();
    }

    public void stopSplitter() {
        this.isRunning = false;
        this.interrupt();
    }

    @Override
    public void run() {
        try {
            if(!this.isRunning) return;
            while (!this.vtsPlayer.isStop() && this.isRunning) {

                Pair<Long, DataStruct> p = this.vtsPlayer.getRtpQueue()
                        .dequeueHevc();

                // Before parameters arrive, a missing packet is skipped after one 20 ms sleep.
                // Afterwards up to 100 sleeps, about 2 s, are spent waiting for it. If the packet
                // shows up in the meantime, the next dequeueHevc returns it and the count resets.
                int retryValue = this.gotParams ? 100 : 1;

                if (p.second != null) {
                    this.retry = 0;
                    splitRtpPackage(p.second);
                }
                else if(this.retry < retryValue) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    this.retry++;
                }
                else {
                    this.retry = 0;
                    // Gives up on the packet at the cursor and jumps to the oldest buffered one.
                    vtsPlayer.getRtpQueue().nextHevc();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void splitRtpPackage(DataStruct hevcData){

        if(hevcData == null) return;

        byte[] data = hevcData.getVideoData();

        // Packets of 12 bytes or fewer have no payload after the header and are ignored.
        if (data == null || data.length <= 12) return;

        // skip the 12-byte RTP header
        byte[] RTP_Package = Arrays.copyOfRange(data, 12, data.length);

        // Bytes 4 to 7 are read as a big-endian signed int, so values at or above 2^31 become
        // negative longs.
        long timestamp = bytesToInt(Arrays.copyOfRange(data, 4, 8));

        // The type sits in bits 1 to 6 of the first payload byte: 0x40 gives 32 (VPS), 0x42 gives
        // 33, 0x44 gives 34 and 0x26 gives 19.
        int HEVC_NAL_unit_type = (RTP_Package[0] >> 1) & 0x3F;

        // drop reserved and unsupported NAL unit types
        if ((9 < HEVC_NAL_unit_type && HEVC_NAL_unit_type < 16) ||
                (21 < HEVC_NAL_unit_type && HEVC_NAL_unit_type < 32) ||
                (HEVC_NAL_unit_type > 40)) {
            return;
        }

        byte[] mData = null;

        // 0, 1: TRAIL_N / TRAIL_R
        if (HEVC_NAL_unit_type == 0 || HEVC_NAL_unit_type == 1) {
            // All trailing data is dropped until a PPS has completed a parameter set.
            if (this.gotPPS) {
                // The first trailing packet after an IDR run flushes idrSet and restarts the
                // count, with this packet as number 1.
                if (lastNalType == 19 || lastNalType == 20) {
                    onHevcPackageReceived(new DataStruct(idrSet, timestamp, false));
                    countPframe = 1;
                    if (countIdr == 1) {
                        mData = concatenateByteArrays(NALUStartCode, RTP_Package);
                        onHevcPackageReceived(new DataStruct(mData, timestamp, false));
                    } else if (countIdr > 1) {
                        pSet = null;
                        pSet = concatenateByteArrays(NALUStartCode, RTP_Package);
                    }
                } else if (countIdr == 1) {
                    mData = concatenateByteArrays(NALUStartCode, RTP_Package);
                    onHevcPackageReceived(new DataStruct(mData, timestamp, false));
                } else if (countIdr > 1) {
                    // Example with countIdr 3: the flush put P1 in pSet with a count of 1. P2
                    // raises the count to 2, and P3 to 3, so pSet with its three units is sent and
                    // the count drops to 0. P4 then starts a new pSet.
                    if (countPframe > 0) {
                        if (countPframe < countIdr && pSet != null) {
                            mData = concatenateByteArrays(NALUStartCode, RTP_Package);
                            pSet = concatenateByteArrays(pSet, mData);
                            countPframe++;
                            if (countPframe == countIdr) {
                                onHevcPackageReceived(new DataStruct(pSet, timestamp, false));
                                countPframe -= countIdr;
                            }
                        }
                    } else if (countPframe == 0) {
                        pSet = null;
                        mData = concatenateByteArrays(NALUStartCode, RTP_Package);
                        pSet = mData;
                        countPframe++;
                    }
                }
            }
        // 19, 20: IDR_W_RADL / IDR_N_LP
        } else if (HEVC_NAL_unit_type == 19 || HEVC_NAL_unit_type == 20) {
            if (this.gotPPS) {
                if (lastNalType == 19 || lastNalType == 20) {
                    // Another IDR packet right after an IDR extends the same unit instead of
                    // starting a new one.
                    idrSet = concatenateByteArrays(idrSet, concatenateByteArrays(NALUStartCode, RTP_Package));
                    countIdr++;
                } else {
                    countIdr = 1;
                    idrSet = null;
                    idrSet = concatenateByteArrays(NALUStartCode, RTP_Package);
                }
            }
        // 33: SPS
        } else if (HEVC_NAL_unit_type == 33) {
            if (gotVPS) {
                paramSet = concatenateByteArrays(paramSet, concatenateByteArrays(NALUStartCode, RTP_Package));
                gotSPS = true;
            }
        // 34: PPS
        } else if (HEVC_NAL_unit_type == 34) {
            if (gotSPS) {
                paramSet = concatenateByteArrays(paramSet, concatenateByteArrays(NALUStartCode, RTP_Package));
                gotPPS = true;
                gotParams = true;
                // Clearing gotVPS and gotSPS means a further PPS without a fresh VPS and SPS is
                // ignored. gotPPS stays true, so pictures keep flowing.
                gotVPS = false;
                gotSPS = false;
                this.onHevcPackageReceived(new DataStruct(paramSet, timestamp, true));

            }
        // 32: VPS
        } else if (HEVC_NAL_unit_type == 32) {
            // A VPS restarts collection and blocks picture data until the matching PPS arrives.
            paramSet = null;
            paramSet = concatenateByteArrays(NALUStartCode, RTP_Package);
            gotVPS = true;
            gotSPS = false;
            gotPPS = false;
        }

        // Previous packet's type, skipping delimiters and SEI, used to detect IDR runs.
        if (HEVC_NAL_unit_type < 35) {
            lastNalType = HEVC_NAL_unit_type;
        }

    }

    public final void onHevcPackageReceived(DataStruct hevcData)
    {
        // The enqueue wakes HevcDecoder if it is waiting in fill.
        this.vtsPlayer.getDataQueue().enqueue(hevcData);
    }

    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public final int bytesToInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getInt();
    }

}
