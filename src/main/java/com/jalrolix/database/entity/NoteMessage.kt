/*
 * Describes a note taken from a Message. Each @SerializedName fixes its Gson key, so renaming a
 * property does not change the JSON. convert2Note copies the sender, content, type and time from
 * the message and stamps the current clock.
 */
package com.jalrolix.database.entity

import com.google.gson.annotations.SerializedName

open class NoteMessage {
    @SerializedName("msisdn") var msisdn: String? = ""
    @SerializedName("conversationKey") var conversationKey: String? = ""
    @SerializedName("content") var content: String? = null
    @SerializedName("packetId") var packetId: String? = ""
    @SerializedName("avatar") var avatar: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("time") var time:Long = 0
    @SerializedName("timestamp") var timestamp:Long = 0
    @SerializedName("messageType") var messageType = 0
    /**
     * convert2Note never sets conversationId or conversationKey, so they keep -1 and "" unless a
     * caller assigns them.
     */
    @SerializedName("conversationId") var conversationId = -1L

    companion object {
        fun convert2Note(message: Message): NoteMessage {
            val note = NoteMessage()
            note.packetId = message.packetId
            note.content = message.content
            note.msisdn = message.senderNumber
            note.name = message.senderName
            note.avatar = message.senderAvatar
            note.time = message.time
            note.messageType = message.messageType
            // timestamp records when this note object was made; time keeps the message's own time.
            note.timestamp = System.currentTimeMillis()
            return note
        }
    }
}
