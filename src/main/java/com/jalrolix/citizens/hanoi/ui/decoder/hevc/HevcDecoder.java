/*
 * Runs a worker thread that takes units from the player's DataQueue, configures an HEVC MediaCodec
 * from the first parameter-set unit and feeds the other units to it, rendering decoded frames onto
 * the video view's surface. The worker owns the codec: it creates it in configure, drains and
 * renders output on each pass, and stops and releases it when its loop ends. Between units it
 * sleeps for a time derived from the queue length, slowing down when the queue is short and
 * speeding up when it is long.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.hevc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalrolix.citizens.hanoi.ui.camera.PhcVideoView;
import com.jalrolix.citizens.hanoi.ui.decoder.data.DataQueue;
import com.jalrolix.citizens.hanoi.ui.decoder.data.DataStruct;
import com.jalrolix.citizens.hanoi.ui.decoder.player.VtsPlayer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class HevcDecoder {

    public final VtsPlayer vtsPlayer;

    public HevcDecoder(VtsPlayer player)
    {
        this.vtsPlayer = player;
    }

    public Worker mWorker;

    /**
     * A second start while a worker exists does nothing. After stop() nulls the field, a new
     * Worker with fresh codec state is built.
     */
    public void start() {
        if (mWorker == null) {
            mWorker = new Worker();
            mWorker.setRunning(true);
            mWorker.start();
        }
    }

    /**
     * Clears the flag and interrupts the thread, which ends a wait in fill. The thread leaves its
     * loop on its next check and releases the codec in its finally block, and a later start()
     * creates a new worker.
     */
    public void stop() {
        if (mWorker != null) {
            mWorker.setRunning(false);
            mWorker.interrupt();
            mWorker = null;
        }
    }

    public class Worker extends Thread {
        /**
         * Cleared by stop() from another thread and read by the worker on each pass, hence atomic.
         */
        public final AtomicBoolean mIsRunning = new AtomicBoolean(false);

        /**
         * Set only after the codec starts and never cleared, so each Worker configures at most
         * once and later parameter sets are ignored.
         */
        public final AtomicBoolean mIsConfigured = new AtomicBoolean(false);

        /**
         * In microseconds, as MediaCodec timeouts are, giving 10 ms per output wait in run.
         */
        public final long mTimeoutUs = 10000;

        public android.media.MediaCodec mCodec;

        public Worker() {
        }

        public final void setRunning(boolean isRunning) {
            mIsRunning.set(isRunning);
        }
        public void decodeHevc(byte[] data, long time){
            if (mIsConfigured.get() && mIsRunning.get()) {
                try{
                    int length = data.length;
                    // Timeout 0 means no waiting: when no input buffer is free at once, this unit
                    // is not queued at all.
                    int inputBufferId = mCodec.dequeueInputBuffer(0);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = mCodec.getInputBuffer(inputBufferId);
                        inputBuffer.clear();
                        try{
                            inputBuffer.put(data,0,length);
                        }catch (Exception e) {
                            e.printStackTrace();
                            length = 0;
                        }
                        // The presentation time is whatever the caller passes, and run passes 0
                        // for every unit.
                        mCodec.queueInputBuffer(inputBufferId, 0, length, time, 0);
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Waits up to 100 µs for the first output, then drains any others without
                    // waiting, rendering each to the surface because release is called with true.
                    int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, 100);
                    while (outputBufferId >= 0) {
                        mCodec.releaseOutputBuffer(outputBufferId, true);
                        outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, 0);
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }

        public final void configure(Surface surface,
                               int width,
                               int height,
                               ByteBuffer csd0)
        {
            // Requires a surface and a view not yet released. The early return below makes repeat
            // calls after a success do nothing.
            if (surface != null && !vtsPlayer.getVideoView().isRelease()) {
                if (mIsConfigured.get()) {
                    return;
                }

                try {
                    MediaFormat format = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);

                    format.setByteBuffer("csd-0", csd0);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 320);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);

                    mCodec = android.media.MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    mCodec.configure(format, surface, null, 0);
                    mCodec.start();
                    mIsConfigured.set(true);

                } catch (Exception e) {
                    // On failure the partly built codec is released and nulled while mIsConfigured
                    // stays false, so the next parameter-set unit retries configuration.
                    e.printStackTrace();
                    if (mCodec != null) {
                        mCodec.release();
                        mCodec = null;
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                long startDecodeTime = 0;

                long checkLogSpeed = 0;

                int t = 40;

                long processTime = 0;

                long sleepTime = 0;
                int queueSize = 0;

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Ends when stop() clears the flag or when an output buffer carries the
                // end-of-stream flag.
                while (mIsRunning.get()) {
                    if (mIsConfigured.get()) {
                        if (mCodec == null) {
                            continue;
                        }
                        // Drains at most one output buffer per pass, waiting up to 10 ms.
                        // decodeHevc also drains output after each input.
                        int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, mTimeoutUs);
                        if (outputBufferId >= 0) {
                            mCodec.releaseOutputBuffer(outputBufferId, true);
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                break;
                            }
                        }
                    }
                    // A missing queue skips the rest of the pass, including the sleep, and the
                    // loop tries again at once.
                    DataQueue dataQueue = vtsPlayer.getDataQueue();
                    if (dataQueue == null) {
                        continue;
                    }
                    int len = dataQueue.size();
                    // On an empty queue, report loading and block until 15 units are buffered
                    // before decoding resumes, or until stop() interrupts the wait.
                    if(len == 0){
                        vtsPlayer.onPlayerLoading();
                        dataQueue.fill(15);
                    }

                    // Timing starts before the dequeue, so decode and configure time is subtracted
                    // from the sleep below.
                    startDecodeTime = System.currentTimeMillis();
                    DataStruct hevcData = dataQueue.dequeue();
                    if (hevcData != null) {
                        PhcVideoView phcVideoView = vtsPlayer.getVideoView();
                        if (phcVideoView != null && phcVideoView.getSurface() != null) {
                            // A parameter-set unit signals playing and configures the codec at a
                            // fixed 1080 × 720. Units that arrive before a successful configure go
                            // to decodeHevc, which drops them because mIsConfigured is false.
                            if (hevcData.isParams()) {
                                if(vtsPlayer != null){
                                    vtsPlayer.onPlayerPlaying();
                                }
                                Surface surface = phcVideoView.getSurface();
                                if (surface != null) {
                                    configure(surface,1080,720, ByteBuffer.wrap(hevcData.getVideoData()));
                                }
                            }
                            else {
                                decodeHevc(hevcData.getVideoData(), 0);
                            }
                        }
                    }
                    if(System.currentTimeMillis()- checkLogSpeed > 1000){
                        checkLogSpeed = System.currentTimeMillis();

                    }
                    System.currentTimeMillis();
                    queueSize = dataQueue.size();

                    // pace output to about one frame per t ms, adjusted by queue length
                    try {
                        // With t = 40 ms the target is 25 frames per second, so fps = 1000/40
                        // = 25. The base sleep is t minus the time spent this pass, floored at 0.
                        processTime = System.currentTimeMillis() - startDecodeTime;
                        sleepTime = processTime < t ? t - processTime : 0;
                        int fps = 1000/t;
                        // Over 250 queued, the backlog is discarded. queueSize still holds the old
                        // size, so the over-100 branch below applies as well.
                        if(queueSize > 250){
                            // Locks the same monitor that DataQueue's synchronized methods use, so
                            // the clear cannot overlap an enqueue from the splitter thread.
                            synchronized (dataQueue) {
                                dataQueue.getDataQueue().clear();
                            }
                        }
                        // Example: 5 ms spent gives sleepTime 35, and subtracting 12 gives 23.
                        // Above 125 queued it becomes 24; from 101 to 125 queued it becomes 22. A
                        // result of 0 or less skips the sleep.
                        if(queueSize > 100){
                            sleepTime -= 12;
                            sleepTime = queueSize > 25 * 5 ? sleepTime + 1 : sleepTime -1;

                            if(sleepTime > 0) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else if(queueSize > 50){
                            // Example: 5 ms spent gives 35 − 10 = 25 ms. Processing of 30 ms or
                            // more gives a sleep of 0.
                            sleepTime -= 10;
                            long td = sleepTime > 0 ? sleepTime : 0;
                            Thread.sleep(td);
                        }
                        else{
                            // 50 or fewer queued: sleep longer so the queue refills. Below 15 (0.6
                            // × 25) add 35 ms, below 20 (0.8 × 25) 15 ms, otherwise add 5 ms.
                            long extraSleep = 0;
                            if(queueSize < 0.6*fps){
                                extraSleep = 35;
                            }
                            else if(queueSize < 0.8*fps){
                                extraSleep = 15;
                            }
                            else{
                                extraSleep = 5;
                            }
                            sleepTime = sleepTime + extraSleep;
                            // Example: 5 ms spent and 10 queued gives 35 + 35 = 70 ms, nearly
                            // double the 40 ms frame time. An interrupt during any of these sleeps
                            // is swallowed by the empty catch, and the loop then ends because
                            // stop() clears the flag before interrupting.
                            Thread.sleep(sleepTime);
                        }

                    } catch (Exception e) {
                    }

                }

            }
            finally {
                try {
                    // Runs on any exit, including an exception escaping the loop. The codec is
                    // stopped and released only if configure succeeded.
                    if (mIsConfigured.get() && mCodec != null) {
                        mCodec.stop();
                        mCodec.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
