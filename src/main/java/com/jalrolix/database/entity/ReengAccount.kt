/*
 * Holds the account's number, country code and editable profile fields. Identity is only number
 * plus countryCode. language falls back to the SDK's language code while empty. birthDayString
 * parses birthDay and, as a side effect, updates birthDayLong. The two JSON builders therefore
 * read that getter before they use the millisecond value.
 */
package com.jalrolix.database.entity

import android.annotation.SuppressLint
import com.jalrolix.mochasdknew.common.MochaSDKManager
import java.text.SimpleDateFormat
import org.json.JSONObject

data class ReengAccount(val number: String, var countryCode: String) {
    var userName = ""
    var avatarUrl: String? = null
    var avatar: String? = null
    var birthDay: String? = null
    var birthDayLong = 0L
    var gender = 0
    var uuid: String? = null
    var tokenApp: String? = ""
    var userId: String? = null
    var token: String? = null
    var isActive = true
    var usingDesktop = 0
    var status: String? = null
    var language = ""
        get() {
            // The fallback is applied on every read, so assigning "" brings it back.
            if (field.isEmpty()) {
                return MochaSDKManager.getInstance().languageCode
            }
            return field
        }

    /**
     * Profile edits do not change equality or the hash, so an account stays findable in a set
     * after its profile changes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReengAccount) return false

        if (number != other.number) return false
        if (countryCode != other.countryCode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = number.hashCode()
        result = 31 * result + countryCode.hashCode()
        return result
    }

    val jsonObject: JSONObject
        get() {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("name", userName)
                jsonObject.put("gender", gender)
                // This getter call refreshes birthDayLong before the next put reads it.
                jsonObject.put("birthdayStr", birthDayString)
                jsonObject.put("birthday",birthDayLong)
            } catch (e: Exception) {
            }
            return jsonObject
        }

    @get:SuppressLint("SimpleDateFormat")
    val birthDayString: String
        get(){
            if (!birthDay.isNullOrEmpty()) {
                try {
                    // For example, "1990-05-01" is parsed to local midnight in milliseconds.
                    // Unparseable text is printed and yields "", and birthDayLong keeps its old
                    // value.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val d = sdf.parse(birthDay)
                    if (d != null) {
                        birthDayLong = d.time
                        return birthDay as String
                    }
                    birthDayLong = 0
                    return ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return ""
        }

    val jsonInfoToApp: String
        get() {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("msisdn", number)
                jsonObject.put("full_name", userName)
                jsonObject.put("uuid", uuid)
                jsonObject.put("gender", gender)
                // Under this key the date goes out as text, not milliseconds.
                jsonObject.put("birthday", birthDayString)
            } catch (e: Exception) {
            }
            return jsonObject.toString()
        }
}
