/*
 * Handles a call message for a conversation. When the message has status 8 and is newer than the
 * conversation's newest-seen time, the seen marker moves to it, the conversation is saved and the
 * previous marker's packet id is published. Every call message then goes to notifyNewMessage.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.database.entity.Conversation

class EmitCallMessageAction(
    private val conversation: Conversation,
    private val messageCall: MochaCallMessage,
    private val handler: MessageHandlerImp
) {
    fun run() {
        var shouldMarkRead = false
        // This is read before the marker moves, so the old packet id is the one published.
        val lastPacketId = conversation.packIdMessageWasSeenNewest
        // Move the newest-seen marker forward when this call message is newer
        if (messageCall.status == 8 &&
            messageCall.time > conversation.timeSendMessageWasSeenNewest
        ) {
            conversation.timeSendMessageWasSeenNewest = messageCall.time
            conversation.packIdMessageWasSeenNewest = messageCall.packetId
            handler.mochaSDKDB.conversationDao().update(conversation)
            shouldMarkRead = true
        }
        if (shouldMarkRead && lastPacketId != null) {
            handler.eventSendMessageShowingConversation.onNext(lastPacketId)
        }
        handler.notifyNewMessage(messageCall, conversation, false)
    }
}
