package com.jalrolix.core.listener

/**
 * Told by ConversationHandler whenever the recent conversations change.
 */
interface RecentConversationChange {
    fun recentConversationChange()
}
