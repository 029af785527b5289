/*
 * Stores a list of strings as a JSON array string and reads it back. Null input becomes an empty
 * mutable list on read and stays null on write.
 */
package com.jalrolix.database.entity.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.database.GsonProvider

object ListStringConverter {
    @JvmStatic
    fun toList(json: String?): List<String> {
        return if (json != null) {
            val listType = object : TypeToken<List<String?>?>() {}.type
            GsonProvider.gsonInstance.fromJson(json, listType)
        } else {
            ArrayList()
        }
    }

    @JvmStatic
    fun toString(items: List<String?>?): String? {
        return if (items == null) {
            null
        } else Gson().toJson(items)
    }
}
