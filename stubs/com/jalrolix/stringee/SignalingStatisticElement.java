/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

/** One named signalling event with its detail, kept for the call's statistics. */
public class SignalingStatisticElement {
    public final String name;
    public final String value;
    public final long time;

    public SignalingStatisticElement(String name, String value) {
        this.name = name;
        this.value = value;
        this.time = System.currentTimeMillis();
    }
}
