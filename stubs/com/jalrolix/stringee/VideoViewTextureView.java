/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import android.content.Context;
import android.view.TextureView;

import org.vtm.VideoSink;

/** A TextureView that shows a video track; here it keeps its settings and draws nothing. */
public class VideoViewTextureView extends TextureView implements VideoSink {
    private boolean mirror;
    private VideoScaleType scaleType = VideoScaleType.ASPECT_FIT;
    private Object eglBaseContext;

    public VideoViewTextureView(Context context) {
        super(context);
    }

    public void init(Object eglBaseContext, Object rendererEvents) {
        this.eglBaseContext = eglBaseContext;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setVideoScaleType(VideoScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public VideoScaleType getVideoScaleType() {
        return scaleType;
    }

    public Object getEglBaseContext() {
        return eglBaseContext;
    }
}
