// Stand-in for the chat library's org.jivesoftware.smack.SmackConfiguration (the maker's Smack 3 fork, with the ping interval): process-wide timeouts.
package org.jivesoftware.smack;

public final class SmackConfiguration {

    private static volatile int packetReplyTimeout = 5000;
    private static volatile int keepAliveInterval = 30000;
    private static volatile int pingInterval = 90000;

    private SmackConfiguration() {
    }

    /** Milliseconds to wait for the answer to a request. */
    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        if (timeout <= 0) throw new IllegalArgumentException();
        packetReplyTimeout = timeout;
    }

    /** Milliseconds between whitespace keep-alives (-1: none). */
    public static int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public static void setKeepAliveInterval(int interval) {
        keepAliveInterval = interval;
    }

    /** Milliseconds between pings. */
    public static int getPingInterval() {
        return pingInterval;
    }

    public static void setPingInterval(int interval) {
        pingInterval = interval;
    }
}
