/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import org.vtm.MediaStream;
import org.vtm.VideoTrack;

/** A local or remote stream of a call: a media stream and/or a single video track. */
public class StringeeStream {
    public MediaStream mediaStream;
    public VideoTrack videoTrack;
    private final Object eglBaseContext;

    public StringeeStream(Object eglBaseContext) {
        this.eglBaseContext = eglBaseContext;
    }

    public Object getEglBaseContext() {
        return eglBaseContext;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    /** Bytes received so far; timeStamp is in milliseconds. */
    public static class StringeeAudioStats {
        public long timeStamp;
        public long audioBytesReceived;
        public long videoBytesReceived;
    }
}
