/*
 * Builds and unpacks request payloads: an MD5 verify string, an RSA-encrypted envelope holding a
 * token and an MD5, and XXTEA encryption and decryption of strings with a key the caller supplies.
 * The methods keep no state and hand the actual cryptography to EncryptUtil, RSAEncrypt and
 * XXTEACrypt.
 */
package com.jalrolix.core.utils

import android.content.Context
import android.text.TextUtils
import com.jalrolix.core.encrypt.EncryptUtil
import com.jalrolix.core.encrypt.RSAEncrypt
import com.jalrolix.core.encrypt.XXTEACrypt
import org.json.JSONObject
import timber.log.Timber
import java.net.URLDecoder

object EncryptData {
    const val TAG = "EncryptData"

    fun getVerify(content: String): String {
        var strContent = content
        try {
            // If URL decoding fails, the raw content is hashed instead.
            strContent = URLDecoder.decode(content, "UTF-8")
        } catch (ignored: Exception) {
        }
        return EncryptUtil.encryptMD5("vt13579$strContent")
    }

    fun encryptDataV2(context: Context, textEncrypt: String, token: String?): String {
        // A null token returns an empty string. Otherwise the JSON holds the token and the MD5 of
        // textEncrypt, and that JSON text is RSA-encrypted.
        token?.let {
            val md5 = EncryptUtil.encryptMD5(textEncrypt)
            val payload = JSONObject()
            payload.put("token", token)
            payload.put("md5", md5)
            return RSAEncrypt.getInStance(context)
                .encrypt(payload.toString())
        }
        return ""
    }

    fun decryptResponse(response: String?, key: String?): String? {
        if (TextUtils.isEmpty(response)) return null
        try {
            val responseObject = JSONObject(response)
            // Only a response whose code field is 200 is decrypted. A missing code counts as -1
            // and yields null, as do empty input and malformed JSON.
            if (responseObject.optInt("code", -1) != 200) {
                return null
            }
            return XXTEACrypt.decryptBase64StringToString(responseObject.optString("data"), key)
        } catch (e: Exception) {
            Timber.e(e)
        }
        return null
    }

    fun encryptString(data: String, key: String): ByteArray? {
        // Empty data or an empty key returns null without calling XXTEACrypt.
        return if (data.isNotEmpty() && key.isNotEmpty())
            XXTEACrypt.encrypt(data, key)
        else null
    }

    fun decryptString(dataBase64: String?, key: String?): String? {
        return if (!dataBase64.isNullOrEmpty() && !key.isNullOrEmpty()) {
            return XXTEACrypt.decryptBase64StringToString(dataBase64, key)
        } else null
    }
}
