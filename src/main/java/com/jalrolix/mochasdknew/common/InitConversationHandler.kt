/*
 * Routes conversation-change events to the manager's recent-list recalculation, then starts
 * loading conversations.
 */
package com.jalrolix.mochasdknew.common

import android.content.Context
import com.jalrolix.core.handler.ConversationHandler

internal fun initConversationHandler(context: Context, manager: MochaSDKManager) {
    val handler = ConversationHandler.getInstance(context)
    handler.setRecentConversationChange(RecentConversationChangeHandler(manager, handler))
    // The listener is set before loading, so any change the load reports reaches the manager.
    handler.loadConversation()
}
