package com.jalrolix.citizens.hanoi.ui.decoder;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class VideoPacketNew extends MediaPacket {
    /**
     * The first getInt() skips the leading start code; split_point is where the next start code
     * begins, so sps and pps each keep their own start code. With no second start code, sps holds
     * the whole payload and pps is empty. Under 4 bytes, BufferUnderflowException propagates.
     */
    static public StreamSettings
    getStreamSettings(byte[] payload) {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        try {
            buf.getInt();
            int split_point = payload.length;
            while (buf.remaining() >= 4) {
                if (buf.getInt() == 0x00000001) {
                    split_point = buf.position() - 4;
                    break;
                }
                buf.position(buf.position() - 3);
            }
            int sps_len = split_point;
            byte[] sps = new byte[sps_len];
            System.arraycopy(payload, 0, sps, 0, sps_len);

            int pps_len = payload.length - split_point;
            byte[] pps = new byte[pps_len];
            System.arraycopy(payload, split_point, pps, 0, pps_len);

            ByteBuffer spsBuffer = ByteBuffer.wrap(sps, 0, sps_len);
            ByteBuffer ppsBuffer = ByteBuffer.wrap(pps, 0, pps_len);
            StreamSettings settings = new StreamSettings();
            settings.sps = spsBuffer;
            settings.pps = ppsBuffer;
            return settings;
        } catch (BufferOverflowException e) {
            Objects.requireNonNull(e.getMessage());
            return null;
        }
    }

    /**
     * Passed to the decoder as csd-0 and csd-1.
     */
    static public class StreamSettings {
        public ByteBuffer sps;
        public ByteBuffer pps;
    }
}
