/*
 * Holds a quoted reply and turns it to and from a JSON string with org.json, so the reply can be
 * kept as one text value. toJson writes every field under its own name and fromJson reads the same
 * keys back, which is the only way the private tag and bodyTag get values.
 */
package com.jalrolix.database.entity

import org.json.JSONObject

data class ReplyMessage(var member: String, var subTypeInt: Int = 0, var msgId: String?, var time: Long) {
    var body: String? = null
    var link: String? = null
    var filePath: String? = null
    var linkFile: String? = null
    var subtype: String? = null
    var ratio: Float = 0.toFloat()
    private var tag: String? = null
    private var bodyTag: String? = null

    fun toJson(): String {
        val json = JSONObject()
        try {
            json.put("subtype", subtype)
            json.put("member", member)
            json.put("body", body)
            json.put("link", link)
            json.put("linkFile", linkFile)
            json.put("filePath", filePath)
            json.put("msgId", msgId)
            json.put("bodyTag", bodyTag)
            json.put("tag", tag)
            json.put("subTypeInt", subTypeInt)
            json.put("time", time)
            json.put("ratio", ratio)
        } catch (e: Exception) {

            // JSONObject rejects non-finite numbers, so a NaN or infinite ratio lands here and the
            // caller gets the empty string instead of JSON.
            return ""
        }

        return json.toString()
    }

    companion object {

        @JvmStatic
        fun fromJson(json: String): ReplyMessage {
            // These placeholder values are returned unchanged when the text is not a JSON object,
            // so callers never get null.
            val res = ReplyMessage("", 0, "", 0)
            try {
                val jObject = JSONObject(json)
                // optString gives "" for a missing key, and toJson drops null values, so null
                // fields come back as "". ratio is 0 when missing.
                res.msgId = jObject.optString("msgId")
                res.subtype = jObject.optString("subtype")
                // optInt gives 0 for a missing or non-numeric key.
                res.subTypeInt = jObject.optInt("subTypeInt")
                res.member = jObject.optString("member")
                res.body = jObject.optString("body")
                res.link = jObject.optString("link")
                res.filePath = jObject.optString("filePath")
                res.linkFile = jObject.optString("linkFile")
                res.tag = jObject.optString("tag")
                res.bodyTag = jObject.optString("bodyTag")
                res.time = jObject.optLong("time")
                res.ratio = jObject.optDouble("ratio", 0.0).toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return res
        }
    }
}
