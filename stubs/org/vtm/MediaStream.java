/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

import java.util.ArrayList;
import java.util.List;

/** A media stream: its video tracks. */
public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
