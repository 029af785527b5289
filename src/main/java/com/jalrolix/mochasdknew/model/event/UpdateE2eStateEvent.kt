package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.Conversation

/**
 * Sticky event: the end-to-end encryption state of a conversation changed.
 */
class UpdateE2eStateEvent(val conversation: Conversation, val enableE2E: Boolean)
