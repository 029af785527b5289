// Stand-in for the maker's REST server's side of the data encoding (placeholder, to be filled).
package com.jalrolix.citizens.localserver;

public final class ServerCrypto {
    private ServerCrypto() {
    }

    /** The reply "data" field as the client reads it: Base64 of XXTEA(text) under key. */
    public static String encrypt(String text, String key) {
        throw new UnsupportedOperationException();
    }

    /** The reverse of encrypt; null when it doesn't decrypt. */
    public static String decrypt(String base64, String key) {
        throw new UnsupportedOperationException();
    }

    /** The plain text of an RSA-encrypted "security" field, null when it doesn't decrypt. */
    public static String decryptSecurity(String security) {
        throw new UnsupportedOperationException();
    }
}
