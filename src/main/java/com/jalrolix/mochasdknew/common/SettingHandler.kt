/*
 * Keeps the user's settings in a shared-preferences store obtained from SharePreferenceUtil, and
 * shares one instance that is built once through getInstance. The photo quality, sticker sound and
 * notification preview settings use -1 in their fields to mean "not loaded yet". Each reads the
 * store on its first get and writes through on set via the saveValue overloads. Notification
 * muting is stored as a time value that isOnNotificationAll reads. Feature flags and a whitelist
 * are parsed from JSON strings under fixed keys, and any parse failure becomes false, null or an
 * empty list.
 */
package com.jalrolix.mochasdknew.common

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.TimerHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Class nay dung de luu cac setting cua user
 */
class SettingHandler private constructor(private val context: Context)
{

    /**
     * This is resolved on first access, but currentSettingFontSize reads it during construction,
     * so it is fetched when the instance is built.
     */
    private val settingPreference: SharedPreferences by lazy {
        SharePreferenceUtil.getInstance(context).settingPreferences
    }
    /**
     * Falls back to a URI for a bundled raw resource when the system has no default notification
     * sound.
     */
    val uriSoundNotification: Uri by lazy {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: Uri.parse("android.resource://${context.packageName}/${R.raw.ms_notification_message}")
    }
    /**
     * Read once at construction, with 0 as the default; saveFontSize keeps this field and the
     * stored value in step.
     */
    var currentSettingFontSize: Int = settingPreference.getInt("font_size", 0)
    /**
     * The first get replaces -1 with the stored value, which defaults to 1. Assigning -1 stores
     * -1, so the next get reads the store again.
     */
    var imageHdValue = -1
        get() {
            if (field == -1)
            {
                field = settingPreference.getInt("photo_quality", 1)
            }
            return field
        }
        set(value) {
            field = value
            saveValue("photo_quality", value)
        }

    var autoPlaySoundSticker = -1
        get() {
            if (field == -1)
            {
                field = settingPreference.getInt("play_void_sticker", 1)
            }
            return field
        }
        set(value) {
            field = value
            saveValue("play_void_sticker", value)
        }
    /**
     * Unlike the two settings above, the setter ignores -1, so the "not loaded" marker is never
     * written to the store.
     */
    var previewMessageNotification = -1
        get() {
            if (field == -1)
            {
                field = settingPreference.getInt("preview_message_notification", 1)
            }
            return field
        }
        set(value) {
            if (value != -1)
            {
                field = value
                saveValue("preview_message_notification", value)
            }
        }

    /**
     * Every overload uses apply, which writes to disk asynchronously; the new value is visible to
     * the next read from this store at once.
     */
    fun saveValue(key: String, value: Long)
    {
        settingPreference.edit().putLong(key, value).apply()
    }

    fun saveValue(key: String, value: Int)
    {
        settingPreference.edit().putInt(key, value).apply()
    }

    fun saveValue(key: String, value: Float)
    {
        settingPreference.edit().putFloat(key, value).apply()
    }

    fun saveValue(key: String, data: String)
    {
        settingPreference.edit().putString(key, data).apply()
    }

    fun saveValue(key: String, value: Boolean)
    {
        settingPreference.edit().putBoolean(key, value).apply()
    }

    /**
     * Check user dang bat thong bao khong
     */
    fun isOnNotificationAll(): Boolean
    {
        // Stored value: -1 or missing means notifications are on, 0 means off until changed, and a
        // positive value is the time until which they are off. For example, with a stored 1000 and
        // a current time of 1500 the difference is -500, so the key is removed and the method
        // returns true; at a current time of 900 it returns false.
        val timeOff = settingPreference.getLong("notification_all", -1L)
        if (timeOff < 0L) return true //neu thoi gian = -1 thi la bat
        else if (timeOff == 0L) return false//neu thoi gian = 0 thi la tat vinh vien
        else
        {
            return if (timeOff - TimerHelper.getCurrentTime() < 0L)
            {
                // Removing the expired key lets later calls return true from the first branch
                // without comparing times.
                if (timeOff > 0) settingPreference.edit().remove("notification_all")
                        .apply()
                true
            } else false
        }
    }

    /**
     * Check user dang bat tinh nang thong bao cho 1 conversation khong
     */
    fun isNotificationConversation(conversation: Conversation): Boolean
    {
        return isOnNotificationAll()
    }

    val fontSize: Int
    get() {
        return currentSettingFontSize
    }

    /**
     * Updates the cached field as well, so fontSize and fontSizeDpChat reflect the change without
     * reloading.
     */
    fun saveFontSize(fontSize: Int)
    {
        currentSettingFontSize = fontSize
        saveValue("font_size", fontSize)
    }

    fun saveImageHd(isHd: Int)
    {
        this.imageHdValue = isHd
        saveValue("photo_quality", isHd)
    }

    val fontSizeDpChat: Float
    get() {
        // Stored size is an offset from 15; for example, font_size 2 gives 17.
        return 15f + fontSize
    }

    fun isAutoPlayVoiceSticker(): Boolean
    {
        // Only exactly 1 counts as on; since the getter defaults to 1 when nothing is stored, the
        // feature starts enabled.
        return autoPlaySoundSticker == 1
    }


    /**
     * Returns true only when enable_func_horoscope in the stored JSON object is the string "1". A
     * missing key gives an empty string from optString, and an empty or malformed config gives
     * false.
     */
    fun isEnableHoroscope(): Boolean
    {
        val jsonStr = settingPreference.getString(
            "ms_config_on_off_function",
            ""
        )
        if (!jsonStr.isNullOrEmpty())
        {
            try
            {
                val json = JSONObject(jsonStr)

                return "1" == json.optString("enable_func_horoscope")
            } catch (e: Exception)
            {
                return false
            }
        }
        return false
    }


    fun getConfigEnableCreateGroup(): String?
    {
        val jsonStr = settingPreference.getString(
            "ms_config_on_off_function",
            ""
        )
        if (!jsonStr.isNullOrEmpty())
        {
            try
            {
                val json = JSONObject(jsonStr)
                // getString throws when the key is missing; the catch turns that into null, just
                // as for absent or malformed JSON.
                return json.getString("enable_user_create_group")
            } catch (e: Exception)
            {
                return null
            }
        }
        return null
    }

    fun getWhitelistUsersCreateGroup(): ArrayList<String>
    {
        val result = ArrayList<String>()
        val jsonStr = settingPreference.getString(
            "ms_config_whitelist_users_create_group",
            ""
        )
        // An unset value, or one that fails to parse as a JSON array, yields an empty list; each
        // array element is converted to a string with optString.
        if (!jsonStr.isNullOrEmpty())
        {
            try
            {
                val json = JSONArray(jsonStr)

                val size = json.length()
                for (i in 0 until size)
                {
                    result.add(
                        json.optString(i)
                    )
                }
            } catch (ignored: Exception)
            {
            }
        }
        return result
    }




    companion object
    {

        @Volatile
        private var instance: SettingHandler? = null
        private val lockObject = Object()
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the second check inside the lock stops two threads from creating two. The
        // context from the first call is kept for good, and later contexts are ignored.
        fun getInstance(context: Context): SettingHandler
        {
            instance ?: synchronized(lockObject) {
                instance ?: SettingHandler(context).also {
                    instance = it
                }
            }
            return instance!!
        }
    }


}
