package com.jalrolix.core.listener

import com.jalrolix.database.entity.Conversation

/**
 * The group list screen's hook in ConversationHandler: groups loaded from the server or the
 * database, and pin moves ("from,to" positions).
 */
interface HomeListGroupListener {
    fun onListGroupApi(conversations: List<Conversation>)

    fun onListGroupLoad()

    fun changePinConversation(conversation: Conversation, isPin: Boolean)

    fun moveCallback(move: String)
}
