/*
 * Stores an invite notice message, keeping the returned row id on it, then hands it on as a new
 * message for the conversation.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

internal suspend fun ConversationHandler.sendInviteMessage(
    messageNotify: Message,
    conversation: Conversation
) {

    messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
    messageHandler.notifyNewMessage(messageNotify, conversation, false)
}
