/*
 * Handles read state for conversations. The first overload passes the given messages and
 * conversation to the message handler. The second goes through conversations with unread messages,
 * sets each incoming unread message to read and saves those messages in the background. It then
 * clears unread counts and reactions, adjusts the hidden-thread unread total and saves
 * conversation ids. The total unread count is recomputed only when some conversation had unread
 * messages.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlinx.coroutines.launch

internal fun ConversationHandler.markAsReadConversations(
    listMessageNeedSend: List<Message>,
    conversation: Conversation
) {
    messageHandler.sendListSentMessageEvent(listMessageNeedSend, conversation)
}

internal fun ConversationHandler.markAsReadConversations(conversations: List<Conversation>) {
    // This is checked before the loop because the loop resets messageUnread to 0, which would make
    // the check false afterwards.
    val needSaveReceiverDB = conversations.any { it.messageUnread > 0 }

    val idConversationSave = ArrayList<Long>()

    for (conversation in conversations) {
        if (conversation.messageUnread > 0) {
            val messages = conversation.messages
            val messageMarkAsRead = ArrayList<Message>()

            for (i in messages.indices) {
                //Nếu tin nhắn là của người khác và có trạng thái chưa đọc
                if (messages[i].direction == 1 && messages[i].readState != 1) {
                    messages[i].readState = 1
                    messageMarkAsRead.add(messages[i])
                }
            }
            // The database write runs in the handler scope and may finish after this function
            // returns; readState is already 1 in memory.
            conversationHandlerScope.launch {
                //cập nhật trạng thái đã đọc của message trên csdl
                saveMarkAsReadMessages(messageMarkAsRead, conversation)
            }

            // Hidden conversations count toward a separate unread total, which is lowered by this
            // conversation's count before messageUnread is reset below.
            if (conversation.hide > 0) {
                //decrease message hide tab
                countUnReadMessageHideThread -= conversation.messageUnread
                conversationHandlerListeners.forEach { listener ->
                    listener.changeUnreadMessageHideThread(countUnReadMessageHideThread)
                }
            }
            conversation.messageUnread = 0
            (conversation.listReactionInfo as? MutableList)?.clear()
            idConversationSave.add(conversation.id)
            notifyUnreadMessageChange(conversation)
        }
        if (idConversationSave.isNotEmpty()) {
            mochaSDKDB.saveMarkAsReadConversation(idConversationSave)
        }
    }
    if (needSaveReceiverDB) getTotalUnreadMessage()
}
