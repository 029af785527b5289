/*
 * Inserts the message, stores the id returned by the insert on it, then hands it to the message
 * handler for notification.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

internal suspend fun ConversationHandler.processDissolveGroupConversation(
    message: Message,
    conversation: Conversation,
) {
    message.id = mochaSDKDB.messageDao().insert(message) //save message to DB
    messageHandler.notifyNewMessage(message, conversation, true)
}
