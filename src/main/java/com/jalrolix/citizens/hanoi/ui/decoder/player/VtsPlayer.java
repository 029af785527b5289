/*
 * Runs one live video session: a websocket feeds the shared RTP queue, and parallel AVC and HEVC
 * splitter/decoder pipelines read from it for a video view. The constructor builds the queues, the
 * socket and both pipelines. setUpPlayer then attaches a view and URL and starts the socket, both
 * pipelines and the view, in that order. The socket's first payload releases whichever pipeline
 * the stream does not need. State goes to Flutter through the method channel and to an optional
 * IPlayerState listener, and releasePlayer tears everything down.
 */
package com.jalrolix.citizens.hanoi.ui.decoder.player;

import android.os.Handler;
import android.os.Looper;

import com.jalrolix.citizens.hanoi.ui.camera.PhcVideoView;
import com.jalrolix.citizens.hanoi.ui.decoder.avc.AvcDecoder;
import com.jalrolix.citizens.hanoi.ui.decoder.avc.AvcSplitter;
import com.jalrolix.citizens.hanoi.ui.decoder.data.DataQueue;
import com.jalrolix.citizens.hanoi.ui.decoder.data.RtpQueue;
import com.jalrolix.citizens.hanoi.ui.decoder.hevc.HevcDecoder;
import com.jalrolix.citizens.hanoi.ui.decoder.hevc.HevcSplitter;
import com.jalrolix.citizens.hanoi.ui.decoder.socket.VideoSocket;

import io.flutter.plugin.common.MethodChannel;

public class VtsPlayer {

    /**
     * Optional listener; the on* callbacks below notify it and update isPlaying only when it is
     * set.
     */
    public IPlayerState iPlayerState;
    public PhcVideoView videoView;
    public AvcDecoder avcDecoder;
    public HevcDecoder hevcDecoder;
    public AvcSplitter avcSplitter;
    public HevcSplitter hevcSplitter;
    public RtpQueue rtpQueue;
    public DataQueue dataQueue;
    public VideoSocket videoSocket;
    public MethodChannel methodChannel;

    public String urlSocket = "";

    /**
     * Set true by releasePlayer and never cleared here, so a released player stays stopped.
     */
    public boolean isStop;
    public boolean isPlaying;
    public boolean isRecording = false;

    public interface IPlayerState {
        void playing();
        void loading();
        void stopVideo();
    }

    public VtsPlayer(MethodChannel channel) {
        this.rtpQueue = new RtpQueue();
        this.dataQueue = new DataQueue();
        this.methodChannel = channel;
        // The socket is created before the pipelines, so startHevcPlayer and startAvcPlayer find
        // it non-null.
        this.videoSocket = new VideoSocket(VtsPlayer.this);
        // Both pipelines are built; the first socket payload later releases the one the stream
        // does not use.
        initHevcPlayer();
        initAvcPlayer();
    }

    public RtpQueue getRtpQueue() {
        return rtpQueue;
    }

    public DataQueue getDataQueue() {
        return dataQueue;
    }

    public PhcVideoView getVideoView() {
        return videoView;
    }

    public boolean isStop() {
        return isStop;
    }

    public void initAvcPlayer() {
        avcSplitter = new AvcSplitter(VtsPlayer.this);
        avcDecoder = new AvcDecoder(VtsPlayer.this);
    }

    public void initHevcPlayer() {
        hevcSplitter = new HevcSplitter(VtsPlayer.this);
        hevcDecoder = new HevcDecoder(VtsPlayer.this);
    }

    public void setUpPlayer(PhcVideoView videoView, String url, String token) {
        this.videoView = videoView;
        this.urlSocket = url;
        startPlayer(token);
    }

    public void sleep10milSec() {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits in 10 ms steps, recursing on the calling thread, until videoSocket is non-null, then
     * starts the splitter before the decoder.
     */
    public void startHevcPlayer() {
        if (videoSocket != null) {
            hevcSplitter.startSplitter();
            hevcDecoder.start();
        } else {
            sleep10milSec();
            startHevcPlayer();
        }
    }

    public void startAvcPlayer() {
        if (videoSocket != null) {
            avcSplitter.startSplitter();
            avcDecoder.start();
        } else {
            sleep10milSec();
            startAvcPlayer();
        }
    }

    /**
     * The socket gets urlSocket and the token before it starts, so setUpPlayer must store the URL
     * first.
     */
    public void startPlayer(String token) {
        if (videoSocket != null) {
            videoSocket.setupSocket(urlSocket, token);
            videoSocket.startSocket();
        }
        startHevcPlayer();
        startAvcPlayer();
        if (videoView != null) {
            videoView.setupVideoView();
        }
    }

    public void releaseHevcPlayer() {
        if (hevcDecoder != null) {
            hevcDecoder.stop();
            hevcDecoder = null;
        }
        if (hevcSplitter != null) {
            hevcSplitter.stopSplitter();
            hevcSplitter = null;
        }
    }

    public void releaseAvcPlayer() {
        if (avcDecoder != null) {
            avcDecoder.stop();
            avcDecoder = null;
        }
        if (avcSplitter != null) {
            avcSplitter.stopSplitter();
            avcSplitter = null;
        }
    }

    /**
     * Flags are set first, then the view, queues, socket and both pipelines are released, and the
     * stopped callback runs last. Fields are nulled so a repeated call skips parts already
     * released.
     */
    public void releasePlayer() {
        isStop = true;
        isPlaying = false;
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (rtpQueue != null) {
            rtpQueue.empty();
            rtpQueue.emptyHevc();
            rtpQueue = null;
        }
        if (videoSocket != null) {
            videoSocket.stopSocket();
            videoSocket = null;
        }
        releaseAvcPlayer();
        releaseHevcPlayer();
        onPlayerStopped();
    }

    public void onPlayerPlaying() {
        // isPlaying guards the Flutter notice, so sourceLoadDone is sent once per move into
        // playing. It is cleared by onPlayerLoading or onPlayerStopped only when a listener
        // exists, or by releasePlayer.
        if (!isPlaying) {
            isPlaying = true;
            // The call is posted to the main looper because Flutter method channels must be
            // invoked on the platform thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    methodChannel.invokeMethod("sourceLoadDone", true);
                }
            });
        }
        if(iPlayerState != null) {
            isPlaying = true;
            iPlayerState.playing();
        }
    }

    public void onPlayerLoading() {
        if(iPlayerState != null) {
            isPlaying = false;
            iPlayerState.loading();
        }
    }

    public final void onPlayerStopped() {
        if(iPlayerState != null) {
            isPlaying = false;
            iPlayerState.stopVideo();
        }
    }
}
