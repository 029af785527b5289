/*
 * Hooks for message and reaction notifications. Both methods default to logging their names, so an
 * implementer only overrides the notifications it actually displays.
 */
package com.jalrolix.core.listener

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.util.Log

interface MessageNotificationListener {

    /**
     * A null message means only the conversation is passed along.
     */
    fun showMessageNotification(conversation: Conversation, message: Message? = null) {
        Log.e(this.javaClass.canonicalName, "showMessageNotification")
    }

    fun showReactionNotification(sender: String, message: Message, conversation: Conversation) {
        Log.e(this.javaClass.canonicalName, "showReactionNotification")
    }
}
