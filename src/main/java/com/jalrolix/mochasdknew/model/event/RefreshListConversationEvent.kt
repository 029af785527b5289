package com.jalrolix.mochasdknew.model.event

/**
 * Sticky event: the conversation list must be loaded again (after a restore).
 */
class RefreshListConversationEvent
