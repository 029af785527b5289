/*
 * Provides a key-value store backed by Hawk, with typed put and get methods for strings, longs,
 * ints and booleans. Hawk is initialized when an instance is constructed, so callers should get
 * the instance through getInstance before reading or writing. All calls go to Hawk's static API,
 * so every instance reads and writes the same storage.
 */
package com.jalrolix.core.utils

import android.annotation.SuppressLint
import android.content.Context
import com.orhanobut.hawk.Hawk

class EncryptSharePreferenceUtil (private val context: Context) {

    init {
        // Hawk.init(...).build() must run before any put or get, and the constructor makes sure it
        // does.
        Hawk.init(context).build()
    }

    fun putString(key: String?, value: String?) {
        // Here and in the other put methods, a null or empty key makes the write a no-op.
        if (key.isNullOrEmpty()) return
        Hawk.put(key, value)
    }

    fun getString(key: String?): String? {
        if (key.isNullOrEmpty()) return null
        return Hawk.get(key)
    }

    fun getString(key: String?, defaultValue: String?): String? {
        return Hawk.get<String?>(key) ?: defaultValue
    }

    fun putLong(key: String?, value: Long) {
        if (key.isNullOrEmpty()) return
        Hawk.put(key, value)
    }

    fun getLong(key: String?, defaultValue: Long = 0L) : Long {
        if (key.isNullOrEmpty()) return defaultValue
        // An absent key or a stored null falls back to defaultValue.
        return Hawk.get<Long?>(key) ?: defaultValue
    }

    fun putInt(key: String?, value: Int) {
        if (key.isNullOrEmpty()) return
        Hawk.put(key, value)
    }

    fun putBoolean(key: String?, value: Boolean) {
        if (key.isNullOrEmpty()) return
        Hawk.put(key, value)
    }

    fun getBoolean(key: String?, defaultValue: Boolean = false) : Boolean {
        if (key.isNullOrEmpty()) return defaultValue
        return Hawk.get<Boolean?>(key) ?: defaultValue
    }

    fun getInt(key: String?, defaultValue: Int = 0) : Int {
        if (key.isNullOrEmpty()) return defaultValue
        return Hawk.get<Int?>(key) ?: defaultValue
    }

    fun clearAll() {
        Hawk.deleteAll()
    }

    fun clear(key: String) {
        Hawk.delete(key)
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: EncryptSharePreferenceUtil? = null

        fun getInstance(context: Context): EncryptSharePreferenceUtil {
            // This is double-checked locking. The context passed on the first call is kept for the
            // life of the process, and contexts passed later are ignored.
            return instance ?: synchronized(this) {
                instance ?: EncryptSharePreferenceUtil(context).also { instance = it }
            }
        }
    }

}
