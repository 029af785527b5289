package com.jalrolix.mochasdknew.model.event

/**
 * Sticky event: a conversation was hidden behind the PIN (isShow false) or shown again.
 */
class HideConversationEvent(val conversationKey: String?, val isShow: Boolean)
