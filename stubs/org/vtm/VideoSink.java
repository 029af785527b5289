/*
 * Stand-in for the call media engine's WebRTC layer (org.vtm, the renamed org.webrtc): a device and
 * renderer, not served by any registry. Plain objects with only the members the project calls; no
 * real media is captured, encoded or drawn.
 */
package org.vtm;

/** Something that shows the frames of a video track. */
public interface VideoSink {
}
