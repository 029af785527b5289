/*
 * Wraps Android SharedPreferences for the SDK through one process-wide instance from getInstance,
 * which opens three named preference files lazily on first use. The typed get and put helpers read
 * and write only the "mocha_sdk" file. The "setting" and "time_fetch_data" files are exposed as
 * properties for callers to use directly.
 */
package com.jalrolix.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class SharePreferenceUtil(private val context: Context) {
    val preference: SharedPreferences by lazy { context.getSharedPreferences("mocha_sdk", Context.MODE_PRIVATE) }
    val settingPreferences: SharedPreferences by lazy { context.getSharedPreferences("setting", Context.MODE_PRIVATE) }
    val timeFetchData: SharedPreferences by lazy { context.getSharedPreferences("time_fetch_data", Context.MODE_PRIVATE) }

    /**
     * commit() writes synchronously and its boolean result is discarded, so a failed write is not
     * reported to the caller.
     */
    fun putInt(key: String, value: Int) {
        preference.edit().putInt(key, value).commit()
    }


    fun getInt(key: String, defValue: Int = 0): Int {
        return preference.getInt(key, defValue)
    }



    fun getString(key: String, defValue: String? = null): String? {
        return preference.getString(key, defValue)
    }

    fun putString(key: String, value: String? = null) {
        preference.edit().putString(key, value).commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        preference.edit().putBoolean(key, value).commit()
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return preference.getBoolean(key, defValue)
    }
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: SharePreferenceUtil? = null

        /**
         * Double-checked locking on the volatile field means the second check inside the lock
         * stops two threads from each creating an instance, and only the first caller's context is
         * ever kept.
         */
        fun getInstance(context: Context): SharePreferenceUtil {
            return INSTANCE
                ?: synchronized(this) {
                    INSTANCE ?: SharePreferenceUtil(context).also { INSTANCE = it }
                }
        }
    }


}
