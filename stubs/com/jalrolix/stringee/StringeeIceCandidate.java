/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import org.json.JSONObject;

/** An ICE candidate as signalled between the two sides. */
public class StringeeIceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public StringeeIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    /** Reads {sdpMid, sdpMLineIndex, sdp} as the call data carries it; null for no object. */
    public static StringeeIceCandidate parseFromCallData(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new StringeeIceCandidate(json.optString("sdpMid"), json.optInt("sdpMLineIndex"),
                json.optString("sdp"));
    }

    /** Same media id, m-line index and candidate line. */
    public static boolean compare(StringeeIceCandidate a, StringeeIceCandidate b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.sdpMLineIndex == b.sdpMLineIndex && String.valueOf(a.sdpMid).equals(String.valueOf(b.sdpMid))
                && String.valueOf(a.sdp).equals(String.valueOf(b.sdp));
    }
}
