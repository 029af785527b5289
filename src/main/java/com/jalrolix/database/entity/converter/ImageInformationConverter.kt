/*
 * Converts between a JSON string and a list of ImageInformationMessage for storage. It reads with
 * the shared Gson instance and writes with a new default Gson.
 */
package com.jalrolix.database.entity.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.ImageInformationMessage

object ImageInformationConverter {
    @JvmStatic
    fun getListImageInformation(json: String?): List<ImageInformationMessage> {
        return if (json != null) {
            // The anonymous TypeToken keeps the generic element type that Gson needs to build each
            // list element.
            val listType = object : TypeToken<List<ImageInformationMessage?>?>() {}.type
            GsonProvider.gsonInstance.fromJson(json, listType)
        } else {
            // A null column reads back as an empty list.
            emptyList()
        }
    }

    @JvmStatic
    fun toJson(list: List<ImageInformationMessage?>?): String? {
        return if (list == null) {
            null
        } else Gson().toJson(list)
    }
}
