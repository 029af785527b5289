/*
 * Stores a kick-member message in the database, keeps its new id, then tells the message handler
 * to show it in the chat.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

internal fun ConversationHandler.kickMember(message: Message, conversation: Conversation) {
    // insert db
    message.id = mochaSDKDB.messageDao().insert(message)
    // notify chat screen
    messageHandler.notifyNewMessage(message, conversation, false)
}
