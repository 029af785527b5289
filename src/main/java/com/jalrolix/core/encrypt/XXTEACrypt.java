/*
 * The String methods turn the text and the key into UTF-8 bytes. The byte methods pack those bytes
 * into little-endian 32-bit words, run the rounds on the int array in place and unpack the result.
 * On encryption the byte count rides along as an extra word. On decryption toBytes checks that
 * word and uses it to drop the padding.
 */
package com.jalrolix.core.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * XXTEA (corrected block TEA) over UTF-8 text, the encoding of the "data" field in the REST
 * replies and of group invite codes. The key is the UTF-8 bytes of the key string, cut or
 * zero-padded to 16 bytes. The plain length is stored in the last 32-bit word, so decryption
 * gives back the exact bytes. Every method returns null when its input is null or unusable.
 */
public final class XXTEACrypt {
    private static final int DELTA = 0x9E3779B9;

    private XXTEACrypt() {
    }

    public static byte[] encrypt(String data, String key) {
        if (data == null || key == null) return null;
        return encrypt(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptToBase64String(String data, String key) {
        byte[] bytes = encrypt(data, key);
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static String decryptToString(byte[] data, String key) {
        if (data == null || key == null) return null;
        byte[] bytes = decrypt(data, key.getBytes(StandardCharsets.UTF_8));
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String decryptBase64StringToString(String data, String key) {
        if (data == null || key == null) return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and that case also
            // becomes null.
            return decryptToString(Base64.decode(data, Base64.DEFAULT), key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] encrypt(byte[] data, byte[] key) {
        // Empty input is returned as the same empty array, unencrypted, in both directions.
        if (data.length == 0) return data;
        return toBytes(encrypt(toInts(data, true), toInts(fixKey(key), false)), false);
    }

    static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return data;
        // Output of encrypt is whole words and at least two of them (one data word plus the length
        // word), so any other size is rejected.
        if (data.length % 4 != 0 || data.length < 8) return null;
        return toBytes(decrypt(toInts(data, false), toInts(fixKey(key), false)), true);
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] encrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) return v;
        int z = v[n], y, sum = 0, e, p;
        // The round count falls as the block grows: 2 words give 6 + 52/2 = 32 rounds, and 14
        // words give 6 + 3 = 9.
        int q = 6 + 52 / (n + 1);
        while (q-- > 0) {
            sum += DELTA;
            e = (sum >>> 2) & 3;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
            y = v[0];
            z = v[n] += mx(sum, y, z, p, e, k);
        }
        return v;
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) return v;
        int z, y = v[0], e, p;
        int q = 6 + 52 / (n + 1);
        // Decryption starts sum where encryption ended (q additions of DELTA, wrapping on int
        // overflow) and steps it back to 0, one round per subtraction.
        int sum = q * DELTA;
        while (sum != 0) {
            e = (sum >>> 2) & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum -= DELTA;
        }
        return v;
    }

    private static byte[] fixKey(byte[] key) {
        if (key.length == 16) return key;
        byte[] fixed = new byte[16];
        System.arraycopy(key, 0, fixed, 0, Math.min(key.length, 16));
        return fixed;
    }

    /** Little-endian words; with includeLength the byte count is appended as one more word. */
    private static int[] toInts(byte[] data, boolean includeLength) {
        // The byte count is rounded up to whole words, so 5 bytes give 2 words. Byte i goes into
        // word i/4 at bit 8 * (i % 4).
        int n = (data.length + 3) >>> 2;
        int[] result = new int[includeLength ? n + 1 : n];
        if (includeLength) result[n] = data.length;
        for (int i = 0; i < data.length; i++) {
            result[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        }
        return result;
    }

    private static byte[] toBytes(int[] data, boolean includeLength) {
        int n = data.length << 2;
        if (includeLength) {
            int m = data[data.length - 1];
            n -= 4;
            // The stored count must fall within the last data word. With 3 data words (n = 12),
            // only 9 to 12 are accepted, so a length word that decrypts to an unrelated value
            // gives null instead of text.
            if (m < n - 3 || m > n) return null;
            n = m;
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            // The unsigned shift moves the wanted byte lane down, and the cast keeps its low 8
            // bits.
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }
}
