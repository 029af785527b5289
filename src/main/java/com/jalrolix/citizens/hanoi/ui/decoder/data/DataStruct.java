/*
 * Carries one unit of video bytes through the decoder queues, with an optional timestamp and a
 * flag that HevcDecoder reads to tell parameter sets from picture data.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.data;

import java.util.Comparator;

public class DataStruct implements Comparator {
    public final byte[] mVideoData;

    public long mTimeNum;

    public boolean isParams;

    public DataStruct(byte[] videoData) {
        mVideoData = videoData;
    }

    public DataStruct(byte[] videoData, long timestamp, boolean isParams) {
        mVideoData = videoData;
        mTimeNum = timestamp;
        this.isParams = isParams;
    }

    public boolean isParams() {
        return isParams;
    }

    public byte[] getVideoData() {
        return this.mVideoData;
    }

    @Override
    public int compare(Object l, Object r) {
        // Returns 0 for every pair, so any two instances compare as equal.
        return 0;
    }
}
