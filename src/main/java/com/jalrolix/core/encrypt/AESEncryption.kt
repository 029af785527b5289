/*
 * Encrypts and decrypts strings with AES in CBC mode, turning plaintext into Base64 text and back.
 * Each call derives a 256-bit key from the constant passphrase and salt with PBKDF2 (HMAC-SHA1,
 * 10000 iterations) and pairs it with the constant IV. Text encrypted here can be decrypted only
 * while all three constants keep their current values. Any failure is printed and returned as null
 * instead of being thrown.
 */
package com.jalrolix.core.encrypt

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object AESEncryption {
    /**
     * Passphrase given to PBKDF2; changing it makes text encrypted earlier impossible to decrypt.
     */
    const val secretKey = "YOUR_SECRET_KEY"
    const val salt =
        "QWlGNHNhMTJTQWZ2bGhpV3U=" // base-64 encoded salt
    const val iv =
        "bVQzNFNhRkQ1Njc4UUFaWA==" // base-64 encoded iv

    fun encrypt(strToEncrypt: String): String? {
        try {
            val ivSpec = IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))

            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec =
                PBEKeySpec(secretKey.toCharArray(), Base64.decode(salt, Base64.DEFAULT), 10000, 256)
            val tmp = factory.generateSecret(spec)
            // This local val shadows the constant passphrase, so from here on secretKey means the
            // derived AES key.
            val secretKey = SecretKeySpec(tmp.encoded, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
            // Base64.DEFAULT output can contain line breaks, and Base64.decode in decrypt accepts
            // them.
            return Base64.encodeToString(
                cipher.doFinal(strToEncrypt.toByteArray(charset("UTF-8"))),
                Base64.DEFAULT
            )
        } catch (e: Exception) {
            println("Error while encrypting: $e")
        }
        return null
    }

    fun decrypt(strToDecrypt: String): String? {
        try {
            val ivSpec = IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))

            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec =
                PBEKeySpec(secretKey.toCharArray(), Base64.decode(salt, Base64.DEFAULT), 10000, 256)
            val tmp = factory.generateSecret(spec)
            val secretKey = SecretKeySpec(tmp.encoded, "AES")

            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            // A wrong key, altered ciphertext or bad padding makes doFinal throw, and the catch
            // below turns that into null.
            return String(
                cipher.doFinal(Base64.decode(strToDecrypt, Base64.DEFAULT)),
                Charsets.UTF_8
            )
        } catch (e: java.lang.Exception) {
            println("Error while decrypting: $e")
        }
        return null
    }
}
