package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Message

/**
 * Sticky event from the timed-message countdown for the conversation with this id: messages whose
 * timer ended (listDelete) and packet ids whose timer text must be redrawn (listUpdateTimer).
 */
class RefreshConversationEvent(
    val conversationId: Long,
    val listDelete: List<Message>?,
    val withoutNewMessage: Boolean,
    val listUpdateTimer: List<String>?
)
