package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Conversation

/**
 * Sticky event: the chat background of a conversation was changed.
 */
class ChangeBackgroundEvent(val conversation: Conversation?)
