/*
 * Receives a conversation group change as an action code with an optional payload. changeFieldOA
 * is optional and by default only logs its name.
 */
package com.jalrolix.core.listener

import com.jalrolix.database.entity.Conversation
import com.jalrolix.util.Log

interface ConversationGroupChangeListener {

    fun onConversationGroupChange(
        conversation: Conversation,
        actionType: Int,
        data: Any? = null
    )

    fun changeFieldOA(actionOA: Int, conversationKey: String) {
        Log.e(this.javaClass.canonicalName, "changeFieldOA")
    }

}
