/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

/** One audio or video track of a media stream. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
