package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

/**
 * Hands the messages and their conversation to messageHandler to send.
 */
internal fun ConversationHandler.markAsReadConversations(
    listMessageNeedSend: List<Message>,
    conversation: Conversation
) {
    messageHandler.sendListSentMessageEvent(listMessageNeedSend, conversation)
}
