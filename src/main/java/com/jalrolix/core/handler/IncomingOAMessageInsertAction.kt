/*
 * Inserts an incoming message and stores the returned row id on it. A notification is shown only
 * when the chat screen is not open.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

class IncomingOAMessageInsertAction(
    private val receiveMessage: Message,
    private val handler: MessageHandlerImp,
    private val isShowingChatScreen: Boolean,
    private val conversation: Conversation
) {
    fun run() {
        // The id is assigned first, so showMessageNotification receives the message with its
        // database id.
        receiveMessage.id = handler.mochaSDKDB.messageDao().insert(receiveMessage)
        if (!isShowingChatScreen) {
            handler.showMessageNotification(receiveMessage, conversation)
        }
    }
}
