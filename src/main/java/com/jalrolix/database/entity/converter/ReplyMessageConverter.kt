/*
 * Converts a single ReplyMessage to and from JSON through the shared Gson instance, passing null
 * straight through in both directions.
 */
package com.jalrolix.database.entity.converter

import com.google.gson.reflect.TypeToken
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.ReplyMessage

object ReplyMessageConverter {

    @JvmStatic
    fun toReplyMessage(json: String?): ReplyMessage? {
        return if (json != null) {
            // The type token gives Gson the target class to build from the JSON.
            val replyMessageType = object : TypeToken<ReplyMessage?>() {}.type
            GsonProvider.gsonInstance.fromJson(json, replyMessageType)
        } else {
            null
        }
    }

    @JvmStatic
    fun toString(message: ReplyMessage?): String? {
        return if (message == null) {
            null
        } else GsonProvider.gsonInstance.toJson(message)
    }
}
