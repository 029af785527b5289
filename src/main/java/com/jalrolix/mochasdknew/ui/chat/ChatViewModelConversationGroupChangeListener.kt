/*
 * Relays group and field changes to the given ChatViewModel. It posts the action type or field
 * code to the model's eventGroupChangeLiveData, but only when the notification's conversation key
 * equals the key of the model's current conversation.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.listener.ConversationGroupChangeListener
import com.jalrolix.database.entity.Conversation

open class ChatViewModelConversationGroupChangeListener(private val model: ChatViewModel) :
    ConversationGroupChangeListener {
    override fun onConversationGroupChange(
        conversation: Conversation,
        actionType: Int,
        data: Any?
    ) {
        if(conversation.conversationKey == model.conversation?.conversationKey) {
            model.eventGroupChangeLiveData.postData(actionType)
        }
    }

    override fun changeFieldOA(fieldCode: Int, conversationKey: String) {
        super.changeFieldOA(fieldCode, conversationKey)
        // Unlike the group-change path, this posts the field code instead of an action type.
        if(conversationKey == model.conversation?.conversationKey) {
            model.eventGroupChangeLiveData.postData(fieldCode)
        }
    }
}
