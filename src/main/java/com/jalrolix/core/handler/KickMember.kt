package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

/**
 * The id must be set before notifying so the chat screen gets the stored row.
 */
internal fun ConversationHandler.kickMember(message: Message, conversation: Conversation) {
    // insert db
    val msgId = mochaSDKDB.messageDao().insert(message)
    message.id = msgId
    // notify chat screen
    messageHandler.notifyNewMessage(message, conversation, false)
}
