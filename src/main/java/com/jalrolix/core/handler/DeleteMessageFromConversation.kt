/*
 * Removes one message from its conversation; if that leaves the list empty, the conversation is
 * taken out of the handler's list and key map, its timed countdown is stopped, listeners are told
 * and its row is deleted in a database transaction. The last-message notice and the message
 * handler's delete run in either case.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

internal fun deleteMessageFromConversation(
    conversation: Conversation,
    handler: ConversationHandler,
    deleteMessage: Message
) {
    val list = conversation.messages
    list.remove(deleteMessage)
    // An emptied conversation is dropped entirely, except conversations of type 4
    if (list.size == 0 && conversation.type != 4) {
        handler.listConversation.remove(conversation)
        handler.conversationMap.remove(conversation.conversationKey)
        TimedMessageManager.getInstance().stopCountDownWhenDeleteThread(conversation.conversationKey)
        handler.notifyDeleteConversation(conversation)
        handler.mochaSDKDB.runInTransaction {
            handler.mochaSDKDB.conversationDao().delete(conversation)
        }
    }
    handler.notifyChangeLastMessage(conversation)
    handler.messageHandler.deleteMessage(deleteMessage)
}
