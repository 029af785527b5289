/*
 * Turns conversation-change events into a recalculation of the manager's recent list, using the
 * same handler that raised the event.
 */
package com.jalrolix.mochasdknew.common

import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.listener.RecentConversationChange

internal class RecentConversationChangeHandler(
    private val manager: MochaSDKManager,
    private val handler: ConversationHandler
) : RecentConversationChange {
    override fun recentConversationChange() {
        manager.calculateListRecent(handler)
    }
}
