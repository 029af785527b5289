/*
 * Stand-in for the call media engine (com.jalrolix.stringee), a device and renderer that no registry
 * serves. Plain code with only the members the project calls and no real media: it reports the
 * steps of a call (ready, local and remote streams, offer or answer, a candidate, connection state)
 * so that a call can be placed, answered and ended through it.
 */
package com.jalrolix.stringee;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** SDP helpers. */
public final class StringeeUtils {
    private StringeeUtils() {
    }

    /**
     * Moves the payload types of the given codec to the front of the audio (or video) m-line, so
     * the other side prefers it. A null or empty codec, or one the SDP does not offer, leaves the
     * SDP as it is.
     */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        if (sdp == null || codec == null || codec.isEmpty()) {
            return sdp;
        }
        String separator = sdp.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = sdp.split("\r?\n", -1);
        String media = isAudio ? "m=audio " : "m=video ";
        int mLine = -1;
        List<String> codecTypes = new ArrayList<>();
        String prefix = "a=rtpmap:";
        String wanted = codec.toLowerCase(Locale.US) + "/";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(media)) {
                mLine = i;
            } else if (line.startsWith("m=")) {
                if (mLine >= 0) {
                    break;
                }
            } else if (mLine >= 0 && line.startsWith(prefix)) {
                int space = line.indexOf(' ');
                if (space > 0 && line.substring(space + 1).toLowerCase(Locale.US).startsWith(wanted)) {
                    codecTypes.add(line.substring(prefix.length(), space));
                }
            }
        }
        if (mLine < 0 || codecTypes.isEmpty()) {
            return sdp;
        }
        // m=<media> <port> <proto> <payload types...>
        String[] parts = lines[mLine].split(" ");
        if (parts.length <= 3) {
            return sdp;
        }
        StringBuilder newLine = new StringBuilder(parts[0]).append(' ').append(parts[1]).append(' ').append(parts[2]);
        for (String type : codecTypes) {
            newLine.append(' ').append(type);
        }
        for (int i = 3; i < parts.length; i++) {
            if (!codecTypes.contains(parts[i])) {
                newLine.append(' ').append(parts[i]);
            }
        }
        lines[mLine] = newLine.toString();
        return String.join(separator, lines);
    }
}
