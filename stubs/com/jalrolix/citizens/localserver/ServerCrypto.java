// Stand-in for the maker's REST server's side of the data encoding: XXTEA over UTF-8 text in Base64 (the "data" of
// encrypted replies, keyed by the chat session token) and the RSA private key that opens the "security" fields.
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Scanner;
import javax.crypto.Cipher;

public final class ServerCrypto {
    /** The private half of the app's ms_rsa_public_key: a comment line, then PKCS#8 DER in Base64. */
    static final String PRIVATE_KEY = "rsa_private_key.txt";
    private static final int DELTA = 0x9E3779B9;
    private static volatile PrivateKey privateKey;

    private ServerCrypto() {
    }

    /** The reply "data" field as the client reads it: Base64 of XXTEA(text) under key. */
    public static String encrypt(String text, String key) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        if (plain.length == 0) return "";
        int n = (plain.length + 3) / 4;
        int[] v = new int[n + 1];
        for (int i = 0; i < plain.length; i++) v[i / 4] |= (plain[i] & 0xff) << (8 * (i % 4));
        v[n] = plain.length; // the plain length rides in the last word
        btea(v, key(key), true);
        return Base64.getEncoder().encodeToString(bytes(v, v.length * 4));
    }

    /** The reverse of encrypt; null when it doesn't decrypt. */
    public static String decrypt(String base64, String key) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64);
            if (data.length == 0) return "";
            if (data.length % 4 != 0 || data.length < 8) return null;
            int[] v = new int[data.length / 4];
            for (int i = 0; i < data.length; i++) v[i / 4] |= (data[i] & 0xff) << (8 * (i % 4));
            btea(v, key(key), false);
            int length = v[v.length - 1];
            int room = (v.length - 1) * 4;
            if (length < room - 3 || length > room) return null;
            return new String(bytes(v, length), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The plain text of an RSA-encrypted "security" field, null when it doesn't decrypt. */
    public static String decryptSecurity(String security) {
        if (security == null || security.isEmpty()) return null;
        try {
            PrivateKey key = privateKey();
            byte[] data = Base64.getMimeDecoder().decode(security);
            int block = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += block) {
                out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when security opens to {token, md5} with token equal to the given one and md5 the MD5 (lowercase hex) of
     * signed, the string the client put together from the request's fields.
     */
    public static boolean verify(String security, String token, String signed) {
        String plain = decryptSecurity(security);
        if (plain == null || token == null || token.isEmpty()) return false;
        try {
            JsonObject o = JsonParser.parseString(plain).getAsJsonObject();
            return token.equals(o.get("token").getAsString()) && md5(signed).equals(o.get("md5").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Corrected block TEA (Wheeler and Needham) over v in place, encrypting or decrypting. */
    private static void btea(int[] v, int[] k, boolean encrypt) {
        int n = v.length;
        if (n < 2) return;
        int rounds = 6 + 52 / n;
        int sum = encrypt ? 0 : rounds * DELTA;
        if (encrypt) {
            int z = v[n - 1];
            while (rounds-- > 0) {
                sum += DELTA;
                int e = (sum >>> 2) & 3;
                for (int p = 0; p < n; p++) {
                    int y = v[(p + 1) % n];
                    z = v[p] += mix(sum, y, z, p, e, k);
                }
            }
        } else {
            int y = v[0];
            while (rounds-- > 0) {
                int e = (sum >>> 2) & 3;
                for (int p = n - 1; p >= 0; p--) {
                    int z = v[(p + n - 1) % n];
                    y = v[p] -= mix(sum, y, z, p, e, k);
                }
                sum -= DELTA;
            }
        }
    }

    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        int a = (z >>> 5) ^ (y << 2);
        int b = (y >>> 3) ^ (z << 4);
        int c = sum ^ y;
        int d = k[(p & 3) ^ e] ^ z;
        return (a + b) ^ (c + d);
    }

    /** The key's UTF-8 bytes, cut or zero-padded to 16, as four little-endian words (null: "", as the client's). */
    private static int[] key(String key) {
        byte[] b = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        int[] k = new int[4];
        for (int i = 0; i < Math.min(b.length, 16); i++) k[i / 4] |= (b[i] & 0xff) << (8 * (i % 4));
        return k;
    }

    private static byte[] bytes(int[] v, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = (byte) (v[i / 4] >>> (8 * (i % 4)));
        return out;
    }

    private static PrivateKey privateKey() throws Exception {
        if (privateKey == null) {
            try (InputStream in = ServerCrypto.class.getResourceAsStream(PRIVATE_KEY);
                 Scanner scanner = new Scanner(in, StandardCharsets.UTF_8)) {
                scanner.nextLine();
                byte[] der = Base64.getMimeDecoder().decode(scanner.nextLine().trim());
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            }
        }
        return privateKey;
    }
}
