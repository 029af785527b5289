/*
 * Runs H.264 decoding for a VtsPlayer on one background Worker thread. Each turn of the loop
 * renders any ready codec output and takes at most one DataStruct from the player's DataQueue. A
 * parameter packet, split into SPS and PPS by VideoPacketNew, configures a MediaCodec; a frame
 * packet goes through decodeAvc, which renders to the player's video view surface. The loop then
 * sleeps by how full the queue is, pacing playback near 25 frames a second. start creates and runs
 * the Worker, stop signals it, and the thread releases the codec when it leaves the loop.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.avc;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalrolix.citizens.hanoi.ui.camera.PhcVideoView;
import com.jalrolix.citizens.hanoi.ui.decoder.VideoPacketNew;
import com.jalrolix.citizens.hanoi.ui.decoder.data.DataQueue;
import com.jalrolix.citizens.hanoi.ui.decoder.data.DataStruct;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AvcDecoder {
    /**
     * Supplies the data queue, the video view whose surface receives frames, and the loading and
     * playing callbacks.
     */
    public final VtsPlayer vtsPlayer;

    //region This zone is for avc decoder
    public class Worker extends Thread {
        /**
         * Written by start and stop on the caller's thread and read by the loop, hence atomic.
         */
        public final AtomicBoolean mIsRunning = new AtomicBoolean(false);
        public final AtomicBoolean mIsConfigured = new AtomicBoolean(false);
        public MediaCodec mCodec;
        public final byte[] sps = new byte[0];
        public final byte[] pps = new byte[0];
        /**
         * 10,000 microseconds, so run waits up to 10 ms for a decoded frame each turn.
         */
        public final long mTimeoutUs = 10000L;

        public final void setRunning(boolean isRunning) {
            mIsRunning.set(isRunning);
        }

        /**
         * Used after a failed configure so the next parameter packet is not tried at once. An
         * interrupt from stop is caught and printed here, which clears the interrupt flag.
         */
        public void sleep2Sec() {
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public final void configure(Surface surface, int width, int height, ByteBuffer spsb, ByteBuffer ppsb) {
            if (surface == null || vtsPlayer.getVideoView().isRelease()) {
                return;
            }
            // Only the first successful configuration counts; later parameter packets are ignored
            // even if they carry different SPS or PPS.
            if (mIsConfigured.get()) return;

            try {
                // Width and height come from the caller; run always passes 1080 by 720.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setByteBuffer("csd-0", spsb);
                format.setByteBuffer("csd-1", ppsb);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 39);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 6000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 32);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);
                mCodec = MediaCodec.createDecoderByType("video/avc");
                mCodec.configure(format, surface, null, 0);
                mCodec.start();
                // Set only after start() succeeds, so run() and decodeAvc never touch a
                // half-built codec.
                mIsConfigured.set(true);
            } catch (Exception e) {
                e.printStackTrace();
                // Drops a half-made codec; mIsConfigured stays false, so the next parameter packet
                // tries again.
                if (mCodec != null) {
                    mCodec.release();
                    mCodec = null;
                }
                sleep2Sec();
            }
        }

        public void decodeAvc(byte[] input, int offset, int size, long presentationTimeUs, int flags) {
            // Frame packets that arrive before configuration or after stop are dropped.
            if (!mIsConfigured.get()) return;
            if (!mIsRunning.get()) return;
            // Any error in feeding or draining is swallowed, so one bad packet leaves the worker
            // running.
            try {
                //Feed input_buffer to decoder
                int length = input.length;
                // A timeout of 0 does not wait: with no free input buffer the index is negative
                // and this packet is dropped.
                final int inputIndex = this.mCodec.dequeueInputBuffer(0L);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = this.mCodec.getInputBuffer(inputIndex);
                    // clear so that position = 0, limit = capacity, mark discarded.
                    inputBuffer.clear();
                    // read data to bytebuffer now
                    try {
                        inputBuffer.put(input, 0, length);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the packet is larger than the buffer, the buffer is still queued with
                        // zero length so its index goes back to the codec.
                        length = 0;
                    }
                    final int flag = 0;
                    this.mCodec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, flag);
                }

                //Read output_buffer from decoder
                MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
                int outIndex;
                // Waits 100 microseconds for the first output, then drains the rest without
                // waiting, rendering every frame that is ready.
                outIndex = this.mCodec.dequeueOutputBuffer(mBufferInfo, 100);
                while (outIndex >= 0) {
                    // Render the decoded frame to the surface
                    this.mCodec.releaseOutputBuffer(outIndex, true);
                    outIndex = this.mCodec.dequeueOutputBuffer(mBufferInfo, 0);
                }
            } catch (Throwable th) {
                /* empty */
            }
        }

        @Override
        public void run() {
            try {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long lastTimeLog = 0;
                // mIsRunning is rechecked once per turn, so stop takes effect only after the
                // current packet and sleep.
                while (mIsRunning.get()) {
                    if (mIsConfigured.get()) {
                        if (this.mCodec == null) {
                            continue;
                        }
                        int outputIndex = 0;
                        try {
                            outputIndex = this.mCodec.dequeueOutputBuffer(info, mTimeoutUs);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (outputIndex >= 0) {
                            try {
                                this.mCodec.releaseOutputBuffer(outputIndex, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // All decoded frames have been rendered, we can stop playing now
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                break;
                            }
                        }
                    }
                    // When the player has no queue, the turn is skipped without sleeping, so the
                    // thread spins until one appears.
                    final DataQueue dataQueue = vtsPlayer.getDataQueue();
                    if (dataQueue == null) continue;

                    // Empty queue: report loading, then fill(15) before dequeuing; stop() ends the
                    // wait.
                    if (dataQueue.size() == 0) {
                        vtsPlayer.onPlayerLoading();
                        dataQueue.fill(15);
                    }
                    double startTime = System.currentTimeMillis();
                    final DataStruct dataStruct = dataQueue.dequeue();

                    if (dataStruct != null) {
                        PhcVideoView videoView = vtsPlayer.getVideoView();
                        if (videoView != null && videoView.getSurface() != null) {
                            // A parameter packet marks the stream as playing. Once it is split
                            // into SPS and PPS, it configures the codec if the surface is still
                            // present.
                            if (dataStruct.isParams()) {
                                if (vtsPlayer != null) {
                                    vtsPlayer.onPlayerPlaying();
                                }
                                VideoPacketNew.StreamSettings streamSettings = VideoPacketNew.getStreamSettings(dataStruct.getVideoData());
                                final Surface surface = videoView.getSurface();
                                if (surface != null && streamSettings != null) {
                                    configure(surface, 1080, 720, streamSettings.sps, streamSettings.pps);
                                }
                            } else {
                                try {
                                    // Frame packets are decoded whole, with timestamp 0 and no
                                    // flags.
                                    decodeAvc(dataStruct.getVideoData(), 0, dataStruct.getVideoData().length, 0, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    if ((System.currentTimeMillis() - lastTimeLog) > 1000) {
                        lastTimeLog = System.currentTimeMillis();
                    }
                    // The size is taken after this turn's dequeue, and the pacing below uses this
                    // value even if the queue is then cleared.
                    final int dataQueueSize = dataQueue.size();

                    double sleepTime = 0;
                    try {
                        double processTime = System.currentTimeMillis() - startTime;
                        // 40 ms per turn matches the 25 fps target (1000 / 25 = 40). The base
                        // sleep is what is left of it, e.g. 12 ms of work leaves 28 ms.
                        final int executeTime = 40;
                        final int fps = 25;
                        final int dynamicGear = 2;


                        if (processTime < executeTime) {
                            sleepTime = executeTime - processTime;
                        }
                        // Over 250 queued packets, the backlog is dropped under the queue's lock
                        // and playback resumes from whatever arrives next.
                        if (dataQueueSize > 250) {
                            synchronized (dataQueue) {
                                dataQueue.getDataQueue().clear();
                            }
                        }


                        if (dataQueueSize <= 100) {
                            double extraSleep = 0;

                            if (dataQueueSize <= 50) {
                                // rate is queue depth in seconds of video at 25 fps. For example,
                                // 10 packets give 0.4 and add 35 ms to the base, 18 give 0.72 and
                                // add 15, and 20 or more give at least 0.8 and add 5.
                                double rate = dataQueueSize / (double) fps;
                                if (rate < 0.6) {
                                    extraSleep += 35;
                                } else if (rate < 0.8) {
                                    extraSleep += 15;
                                } else {
                                    extraSleep += 5;
                                }
                                if (extraSleep > 0)
                                    Thread.sleep((long) (sleepTime + extraSleep));
                                continue;
                            }


                            // With 51 to 100 packets, the sleep is 10 ms less than the base, e.g.
                            // 28 becomes 18. If the base was 0 the value is negative, so
                            // Thread.sleep throws IllegalArgumentException and the catch below
                            // skips the sleep.
                            sleepTime -= 10;
                            Thread.sleep((long) sleepTime);
                            continue;
                        }


                        // Over 100 packets, the sleep is the base minus 12, then one ms more above
                        // 125 packets or one less otherwise. With a base of 28, 130 packets sleep
                        // 17 ms and 110 packets sleep 15.
                        sleepTime -= dynamicGear * 6;

                        if (dataQueueSize > 125) {
                            sleepTime++;
                        } else {
                            sleepTime--;
                        }

                        // A non-positive result means no sleep, and the next packet is taken at
                        // once.
                        if (sleepTime <= 0) continue;
                    } catch (Exception e) {
                        // Any failure here, including an interrupt from stop during a sleep, goes
                        // straight to the mIsRunning check.
                        continue;
                    }
                    try {
                        Thread.sleep((long) sleepTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                try {
                    // Runs however the loop ends, including an uncaught exception, so a configured
                    // codec is stopped and released on this thread.
                    if (mIsConfigured.get() && this.mCodec != null) {
                        this.mCodec.stop();
                        this.mCodec.release();
                    }
                } catch (Exception ignore) {

                }
            }
        }
    }

    /**
     * The current Worker, or null when none has been started since the last stop.
     */
    public Worker mWorker;
    //endregion

    public AvcDecoder(VtsPlayer vtsPlayer) {
        this.vtsPlayer = vtsPlayer;
    }

    public void start() {
        // A second start while a Worker exists does nothing.
        if (mWorker == null) {
            mWorker = new Worker();
            mWorker.setRunning(true);
            mWorker.start();
        }
    }

    /**
     * Only signals, and interrupts a wait in fill; the thread finishes its turn and releases the
     * codec itself. start() right after runs a new Worker beside it.
     */
    public void stop() {
        if (mWorker != null) {
            mWorker.setRunning(false);
            mWorker.interrupt();
            mWorker = null;
        }
    }
}
