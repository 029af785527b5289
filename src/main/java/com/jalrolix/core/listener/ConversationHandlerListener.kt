/*
 * Callback set for conversation list events: adding, deleting, pinning, last-message and
 * unread-count changes, block states and notification toggles. Every method has a default body
 * that is either empty or logs its own name. An implementer therefore overrides only the events it
 * handles and silently ignores the rest.
 */
package com.jalrolix.core.listener

import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.database.entity.Conversation
import com.jalrolix.util.Log

interface ConversationHandlerListener {

    /**
     * When position is omitted, the conversation is reported at index 0.
     */
    fun addConversation(conversation: Conversation, position: Int = 0) {

    }

    fun changeLastMessage(conversation: Conversation) {
        Log.e(this.javaClass.canonicalName, "changeLastMessage")
    }

    fun changeUnreadMessage(conversation: Conversation) {
        Log.e(this.javaClass.canonicalName, "changeUnreadMessage")
    }

    fun changeUnreadMessageHideThread(unreadMessage: Int) {
        Log.e(this.javaClass.canonicalName, "changeUnreadMessageHideThread")
    }

    fun moveCallback(movement: String) {

    }

    fun delete(conversation: Conversation) {

    }

    fun changePinConversation(conversation: Conversation, pin: Boolean) {
        Log.e(this.javaClass.canonicalName, "changePinConversation")
    }

    fun loadStateConversation(state: Int) {

    }

    fun addSendMessage(number: String) {

    }

    fun onConversationChange(conversation: Conversation, type: Int, data: Any? = null) {
        Log.e(this.javaClass.canonicalName, "onConversationChange")
    }

    fun deleteConversationByNotification(conversationId: Long) {
        Log.e(this.javaClass.canonicalName, "deleteConversationByNotification")
    }

    /**
     * threadClose comes with the block change, while updateBlockerState below carries
     * threadDestroy for the reverse direction.
     */
    fun updateBlockState(blockContactModel: BlockContactModel, threadClose: Boolean) {
        Log.e(this.javaClass.canonicalName, "updateBlockState")
    }

    fun updateBlockerState(blockContactModel: BlockContactModel, threadDestroy: Boolean) {
        Log.e(this.javaClass.canonicalName, "updateBlockerState")
    }

    /**
     * msisdn may be null, and the log line then shows "null".
     */
    fun changeOnOffNotify(msisdn: String?) {
        Log.e(this.javaClass.canonicalName, "changeOnOffNotify: $msisdn")
    }
}
