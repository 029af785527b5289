/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

/** Receives the periodic audio/video byte counters of a call. */
public interface AudioStatsListener {
    void onAudioStats(StringeeStream.StringeeAudioStats stats);
}
