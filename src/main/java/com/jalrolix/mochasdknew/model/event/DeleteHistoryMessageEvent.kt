package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Conversation

/**
 * Sticky event: the message history of a conversation was deleted.
 */
class DeleteHistoryMessageEvent(val conversation: Conversation)
