/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import android.content.Context;

import org.vtm.CameraVideoCapturer;
import org.vtm.MediaStream;
import org.vtm.VideoTrack;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call's media session. All events reach the listener on one signalling thread, in order:
 * startCall reports ready and the local stream; the caller then makes an offer, the callee makes
 * its answer once the offer is set as remote description; each of these is followed by one relay
 * candidate and one server-reflexive (srflx) candidate. CONNECTED and the remote stream come once
 * a remote description and at least one remote candidate are both in.
 */
public class StringeeCall {
    /** Passed to the video views; stands for the renderer's shared drawing context. */
    public static final class EglBaseContext {
    }

    private static int sessionCount;

    private StringeeCallListener listener;
    private final ExecutorService signalling = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "stringee-signalling");
        thread.setDaemon(true);
        return thread;
    });
    private final EglBaseContext eglBaseContext = new EglBaseContext();
    private final List<StringeeIceCandidate> remoteCandidates = new ArrayList<>();
    private final List<SignalingStatisticElement> statistics = new ArrayList<>();
    private final int session;
    private String audioCodec;
    private String videoCodec;
    private LinkedList<StringeeIceServer> iceServers;
    private Context context;
    private StringeeSessionDescription localDescription;
    private StringeeSessionDescription remoteDescription;
    private StringeeStream localStream;
    private StringeeStream remoteStream;
    private boolean isCaller;
    private boolean isVideo;
    private boolean videoEnabled;
    private boolean microphoneMute;
    private boolean frontCamera = true;
    private boolean started;
    private boolean connected;
    private boolean stopped;

    public StringeeCall(StringeeCallListener listener) {
        this.listener = listener;
        synchronized (StringeeCall.class) {
            session = ++sessionCount;
        }
    }

    public void setPreferedAudioCodec(String codec) {
        audioCodec = codec;
    }

    public void setPreferedVideoCodec(String codec) {
        videoCodec = codec;
    }

    public void setIceServers(LinkedList<StringeeIceServer> servers) {
        iceServers = servers;
    }

    public LinkedList<StringeeIceServer> getIceServers() {
        return iceServers;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Object getEglBaseContext() {
        return eglBaseContext;
    }

    public void setListener(StringeeCallListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the session. The int, object, time-out and policy arguments shape real ICE and are
     * only kept here; restart starts the session the same way.
     */
    public void startCall(boolean isCaller, boolean isCallOut, boolean isVideo, int mediaType, Object constraints,
                          int iceTimeout, String bundlePolicy, String rtcpMuxPolicy, String iceTransportsType,
                          boolean isRestart) {
        post(() -> {
            if (started || stopped) {
                return;
            }
            started = true;
            this.isCaller = isCaller;
            this.isVideo = isVideo;
            this.videoEnabled = isVideo;
            StringeeCallListener l = listener;
            if (l == null) {
                return;
            }
            l.onInitWebRTCSuccess();
            localStream = newStream("local");
            l.onLocalStreamCreated(localStream);
            if (isCaller) {
                createDescription(StringeeSessionDescription.Type.OFFER);
            }
        });
    }

    public void setRemoteDescription(StringeeSessionDescription description) {
        post(() -> {
            if (stopped || description == null) {
                return;
            }
            remoteDescription = description;
            if (!isCaller && description.type == StringeeSessionDescription.Type.OFFER && localDescription == null) {
                createDescription(StringeeSessionDescription.Type.ANSWER);
            }
            checkConnected();
        });
    }

    public void addIceCandidate(StringeeIceCandidate candidate, boolean isCallOut) {
        post(() -> {
            if (stopped || candidate == null) {
                return;
            }
            remoteCandidates.add(candidate);
            checkConnected();
        });
    }

    public void removeIceCandidate(StringeeIceCandidate[] candidates, boolean isCallOut) {
        post(() -> {
            for (StringeeIceCandidate removed : candidates) {
                remoteCandidates.removeIf(c -> StringeeIceCandidate.compare(c, removed));
            }
        });
    }

    public void enableVideo(boolean enable) {
        videoEnabled = enable;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    /** Flips between the front and back camera and reports the new side. */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        post(() -> {
            frontCamera = !frontCamera;
            if (handler != null) {
                handler.onCameraSwitchDone(frontCamera);
            }
        });
    }

    public void restartCamera() {
        frontCamera = true;
    }

    /** A restart checks the connection again and reports CONNECTED when it still holds. */
    public void restartICE() {
        post(() -> {
            if (stopped || listener == null) {
                return;
            }
            connected = false;
            listener.onChangeConnectionState(StringeeCallListener.StringeeConnectionState.CHECKING);
            checkConnected();
        });
    }

    public void addSignalingStatistics(SignalingStatisticElement element) {
        synchronized (statistics) {
            statistics.add(element);
        }
    }

    public List<SignalingStatisticElement> getSignalingStatistics() {
        synchronized (statistics) {
            return new ArrayList<>(statistics);
        }
    }

    /** Shows the stream's video in its views; nothing is drawn here. */
    public void renderStream(StringeeStream stream, boolean isOnTop) {
    }

    /** Detaches the stream's video from its views. */
    public void removeSink(StringeeStream stream) {
        if (stream != null && stream.videoTrack != null) {
            for (org.vtm.VideoSink sink : stream.videoTrack.getSinks()) {
                stream.videoTrack.removeSink(sink);
            }
        }
    }

    /** Ends the session; a listener still set is told CLOSED. */
    public void stopCall() {
        post(() -> {
            if (stopped) {
                return;
            }
            stopped = true;
            connected = false;
            if (listener != null) {
                listener.onChangeConnectionState(StringeeCallListener.StringeeConnectionState.CLOSED);
            }
        });
        signalling.shutdown();
    }

    private void createDescription(StringeeSessionDescription.Type type) {
        String kind = type == StringeeSessionDescription.Type.OFFER ? "offer" : "answer";
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(session).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=").append(kind).append("\r\n")
                .append("t=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n")
                .append("a=mid:0\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n")
                .append("a=rtpmap:0 PCMU/8000\r\n");
        if (isVideo) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n")
                    .append("a=mid:1\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n")
                    .append("a=rtpmap:98 H264/90000\r\n");
        }
        String text = StringeeUtils.preferCodec(sdp.toString(), audioCodec, true);
        text = StringeeUtils.preferCodec(text, videoCodec, false);
        localDescription = new StringeeSessionDescription(type, text);
        StringeeCallListener l = listener;
        if (l == null) {
            return;
        }
        l.onSetSdpSuccess(false, localDescription);
        // One relay candidate: transport at index 2 and type at index 7 of the space-split line.
        l.onCreateIceCandidate(new StringeeIceCandidate("0", 0,
                "candidate:" + session + " 1 udp 2122260223 127.0.0.1 " + (50000 + session % 10000) + " typ relay"));
        // One srflx candidate (a call to a phone line waits for one before its offer goes out).
        l.onCreateIceCandidate(new StringeeIceCandidate("0", 0,
                "candidate:" + session + " 1 udp 1686052607 127.0.0.1 " + (40000 + session % 10000) + " typ srflx"));
    }

    private void checkConnected() {
        StringeeCallListener l = listener;
        if (connected || l == null || remoteDescription == null || remoteCandidates.isEmpty() || localDescription == null) {
            return;
        }
        connected = true;
        l.onChangeConnectionState(StringeeCallListener.StringeeConnectionState.CHECKING);
        if (remoteStream == null) {
            remoteStream = newStream("remote");
        }
        l.onAddStream(remoteStream);
        l.onChangeConnectionState(StringeeCallListener.StringeeConnectionState.CONNECTED);
    }

    private StringeeStream newStream(String label) {
        StringeeStream stream = new StringeeStream(eglBaseContext);
        MediaStream mediaStream = new MediaStream(label + session);
        if (isVideo) {
            mediaStream.addTrack(new VideoTrack(label + "-video" + session));
        }
        stream.mediaStream = mediaStream;
        return stream;
    }

    private void post(Runnable task) {
        if (!signalling.isShutdown()) {
            signalling.execute(task);
        }
    }
}
