package com.jalrolix.mochasdknew.e2e.libsignal;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) for the E2E key bundles,
 * the stored Signal store and encrypted message bodies. decode skips line breaks and spaces.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        if (s == null) throw new IOException("null input");
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
