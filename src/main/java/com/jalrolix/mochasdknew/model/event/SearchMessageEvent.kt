package com.jalrolix.mochasdknew.model.event

/**
 * Sticky event from message search: openChat is true when a result opened the chat.
 */
class SearchMessageEvent(val openChat: Boolean)
