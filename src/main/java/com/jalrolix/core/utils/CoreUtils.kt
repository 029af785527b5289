/*
 * Collects stateless helpers used across the app: formatting durations as clock strings, pulling
 * an id out of an XMPP packet's XML, checking connectivity, turning phone numbers into a JID form,
 * stripping accents to ASCII, URL encoding, deleting files and reading the device's ANDROID_ID.
 * Each method works only on its arguments and platform services. No state is kept between calls,
 * so they can be made in any order.
 */
package com.jalrolix.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.jalrolix.core.contact.PhoneNumberHelper
import com.jalrolix.mochasdknew.common.MochaSDKManager
import org.jivesoftware.smack.packet.Packet
import timber.log.Timber
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

object CoreUtils {
    // Returns the text between <id> and </id> in the packet XML, trimmed.
    @JvmStatic
    fun getPacketId(packet: Packet): String {
        var packetId = packet.toXML()
        // Takes the text after the first <id> and before the next </id>. If the XML has no <id>
        // tag, index 1 does not exist and the call throws.
        packetId = packetId.split("<id>")
            .toTypedArray()[1].split("</id>")
            .toTypedArray()[0]
        return packetId.trim { it <= ' ' }
    }

    fun encodeUrl(content: String, encoding: String = "UTF-8") = URLEncoder.encode(content, encoding)

    fun getTimeString(duration: Long): String {
        val timePlayer = StringBuffer()
        // Duration is in milliseconds. For example, 3,725,000 ms gives hours 1, minutes 2 and
        // seconds 5, which prints as 01:02:05, while 125,000 ms prints as 02:05 with no hour
        // field.
        val hours = (duration / (60 * 60 * 1000)).toInt()
        val minutes = ((duration % (60 * 60 * 1000)) / (60 * 1000)).toInt()
        val seconds = ((duration % (60 * 1000)) / 1000).toInt()

        val hs = if (hours > 0) String.format("%02d", hours) else ""
        timePlayer.append(hs).append(if (hours > 0) ":" else "")
        timePlayer.append(String.format("%02d", minutes)).append(":")
        timePlayer.append(String.format("%02d", seconds))
        return timePlayer.toString()
    }

    fun getTimeStringSecond(duration: Long): String {
        val timePlayer = StringBuffer()
        // Uses the same layout as getTimeString, but the duration is in seconds, so 3725 prints as
        // 01:02:05.
        val hours = (duration / (60 * 60)).toInt()
        val minutes = ((duration % (60 * 60)) / 60).toInt()
        val seconds = (duration % 60).toInt()

        val hs = if (hours > 0) String.format("%02d", hours) else ""
        timePlayer.append(hs).append(if (hours > 0) ":" else "")
        timePlayer.append(String.format("%02d", minutes)).append(":")
        timePlayer.append(String.format("%02d", seconds))
        return timePlayer.toString()
    }

    fun deleteFile(filePath: String?): Boolean {
        // A null, empty or whitespace-only path returns false without touching the file system;
        // otherwise the result is File.delete's success flag.
        if (filePath.isNullOrBlank()) return false
        val file = File(filePath)
        return file.delete()
    }

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        // Both IncompatibleClassChangeError and ordinary exceptions from the service lookup are
        // reported as offline rather than thrown to the caller.
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = connectivityManager.activeNetworkInfo
            // A network that is still connecting counts as online.
            netInfo != null && netInfo.isConnectedOrConnecting
        } catch (e: IncompatibleClassChangeError) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun convertLongTimeToTime(longTime: Long): String {
        // The input is milliseconds, truncated to whole seconds. For example, 3,725,000 ms gives
        // time 3725, hour 1, min 2 and sec 5, which prints as 01:02:05; below 3600 seconds the
        // hour field is left out.
        val time = longTime / 1000
        var hour = 0
        if (time >= 3600) {
            hour = (time / 3600).toInt()
        }
        val min = ((time - 3600 * hour) / 60).toInt()
        val sec = (time - hour * 3600 - min * 60).toInt()
        val builder = StringBuilder()
        if (hour > 0) {
            if (hour < 10) {
                builder.append("0$hour:")
            } else {
                builder.append("$hour:")
            }
        }
        if (min < 10) {
            builder.append("0$min:")
        } else {
            builder.append("$min:")
        }
        if (sec < 10) {
            builder.append("0$sec")
        } else {
            builder.append(sec)
        }
        return builder.toString()
    }

    fun isValidPhoneNumber(
        number: String,
        countryCode: String = MochaSDKManager.getInstance().countryCode
    ): String? {
        try {
            val phoneUtils = PhoneNumberUtil.getInstance()
            val numberParsed = phoneUtils.parse(number, countryCode)
            // A JID is returned only when the helper accepts the parsed number and builds a
            // non-null JID from its E.164 form. An invalid number, a null JID or any parse
            // exception all yield null.
            if (PhoneNumberHelper.getInstant().isValidPhoneNumber(phoneUtils, numberParsed)) {
                val numberE164 = phoneUtils.format(numberParsed, PhoneNumberUtil.PhoneNumberFormat.E164)
                PhoneNumberHelper.getInstant().getNumberJidFromNumberE164(numberE164)?.let {
                    return it
                }
            }
            return null
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }
    }

    fun convertToAsciiString(str: String?): String? {
        // Null or empty input is returned unchanged.
        if (str.isNullOrEmpty()) return str
        // The text is uppercased and patternD matches are replaced with D. It is then decomposed
        // to NFD so that normalizerPattern can strip what it matches, which leaves the result in
        // uppercase.
        val normalized = Normalizer.normalize(
            PatternHelper.patternD.matcher(str.uppercase(Locale.getDefault())).replaceAll("D"), Normalizer.Form.NFD
        )
        return PatternHelper.normalizerPattern.matcher(normalized).replaceAll("")
    }

    fun getUuidApp(context: Context): String? {
        return try {
            // A RuntimeException from the settings lookup is logged and turned into null.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: java.lang.RuntimeException) {
            Timber.e("get uuid failure: " + e.message)
            null
        }
    }
}
