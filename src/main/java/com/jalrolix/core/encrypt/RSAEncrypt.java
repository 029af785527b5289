/*
 * The public key is decoded once, when the first getInStance call builds the single instance.
 * Every encrypt call then creates its own Cipher, so concurrent calls share only the key. Key and
 * cipher failures become an IllegalStateException instead of a checked error.
 */
package com.jalrolix.core.encrypt;

import android.content.Context;
import android.util.Base64;

import com.jalrolix.mochasdknew.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the request signatures with the server's RSA public key (X.509, Base64 in
 * R.string.ms_rsa_public_key). Input longer than one PKCS#1 block is cut into blocks of
 * (key bytes - 11); the cipher blocks are joined and sent as one Base64 string without line breaks.
 */
public final class RSAEncrypt {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static volatile RSAEncrypt instance;

    private final RSAPublicKey publicKey;

    private RSAEncrypt(Context context) {
        try {
            byte[] encoded = Base64.decode(context.getString(R.string.ms_rsa_public_key), Base64.DEFAULT);
            publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RSAEncrypt getInStance(Context context) {
        if (instance == null) {
            synchronized (RSAEncrypt.class) {
                // Double-checked locking on the volatile field. The application context keeps the
                // singleton from holding on to an Activity.
                if (instance == null) instance = new RSAEncrypt(context.getApplicationContext());
            }
        }
        return instance;
    }

    public String encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            // This is the modulus length in bytes minus the 11 bytes that PKCS#1 v1.5 padding
            // needs. A 2048-bit key gives 256 - 11 = 245 plain bytes per block, so 500 bytes
            // become blocks of 245, 245 and 10, and 768 cipher bytes in total.
            int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Empty content runs no block and yields an empty Base64 string.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
