/*
 * Stores an incoming group message and writes the database-assigned id back onto it. It then
 * raises a notification unless the chat screen is showing.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

class IncomingMessageGroupInsertAction(
    private val receiveMessage: Message,
    private val handler: MessageHandlerImp,
    private val isShowingChatScreen: Boolean,
    private val conversation: Conversation
) {
    fun run() {
        // The id is set before the notification call, so the message passed on carries its stored
        // id.
        receiveMessage.id = handler.mochaSDKDB.messageDao().insert(receiveMessage)
        if (!isShowingChatScreen) {
            handler.showMessageNotification(receiveMessage, conversation)
        }
    }
}
