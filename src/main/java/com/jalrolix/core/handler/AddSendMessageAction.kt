/*
 * Records an outgoing message in two separately guarded stages. The first stage copies the
 * conversation's read timer onto timed messages and passes the message to the handler and its
 * conversation handler. The second stage links the message to its conversation and stores it.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import timber.log.Timber

class AddSendMessageAction(
    private val message: Message,
    private val conversation: Conversation,
    private val handler: MessageHandlerImp
) {
    fun run() {
        // An exception in the earlier steps is only logged, and the message is still stored.
        try {
            if (message.isCheckTimedMessage())
                message.readTimeSeconds = conversation.readTimeSeconds
            handler.addMessageConfirmSend(message)
            handler.conversationHandler.addMessageToConversation(message, conversation)
            handler.conversationHandler.notifyAddSendMessage(conversation.conversationKey)
        } catch (e: Exception) {
            Timber.e(e.message)
        }
        try {
            message.conversationId = conversation.id
            // The row id returned by the insert replaces the message's id, so later updates refer
            // to the stored row.
            message.id = handler.mochaSDKDB.messageDao().insert(message)
        } catch (e: Exception) {
            Timber.e(e.message)
        }

    }
}
