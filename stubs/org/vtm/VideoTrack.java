/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

import java.util.ArrayList;
import java.util.List;

/** A video track: keeps the sinks that show it. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    public synchronized void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    public synchronized List<VideoSink> getSinks() {
        return new ArrayList<>(sinks);
    }
}
