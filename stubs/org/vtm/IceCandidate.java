/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

/** An ICE candidate line with its media id and m-line index. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
