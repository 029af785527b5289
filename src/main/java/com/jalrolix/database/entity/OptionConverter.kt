/*
 * Converts lists of Survey.Option to and from JSON with the shared GsonProvider.gsonExclude
 * instance, and null passes through as null in both directions.
 */
package com.jalrolix.database.entity

import com.google.gson.reflect.TypeToken
import com.jalrolix.database.GsonProvider

object OptionConverter {
    @JvmStatic
    fun getListImageInformation(json: String?): List<Survey.Option>? {
        return if (json != null) {
            val gson = GsonProvider.gsonExclude
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Survey.Option objects rather than untyped maps.
            val collectionType = object : TypeToken<List<Survey.Option>>() {}.type
            gson.fromJson<List<Survey.Option>>(json, collectionType)
        } else {
            null
        }
    }

    @JvmStatic
    fun toString(data: List<Survey.Option>?): String? {
        return if (data != null) {
            val gson = GsonProvider.gsonExclude
            gson.toJson(data)
        } else {
            null
        }
    }
}
