/*
 * Declares the chat message contract: loading and paging messages, building and sending message
 * and event packets, confirming delivery and seen state, deleting messages, and reading call
 * history. It also exposes Rx streams for incoming messages, newest-sent events and messages that
 * exceeded resend.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.listener.MessageNotificationListener
import com.jalrolix.core.model.CallHistory
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

import io.reactivex.Flowable
import io.reactivex.Observable

import org.jivesoftware.smack.packet.EventReceivedMessage
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket

interface MessageHandler { // Data of Chat
    fun updateMessage(message: Message)
    fun updateMessages(list: List<Message>)
    fun getEventSendShowingConversationFlowable(): Flowable<String?>
    fun eventSendMessageNewest(): Observable<String>
    fun messageExceedResendObservable(): Observable<String>
    fun setShowMessageNotificationCallBack(messageNotificationListener: MessageNotificationListener?)
    /**
     * The conversation defaults to null when it is omitted.
     */
    suspend fun loadMessage(limit: Int, conversation: Conversation? = null): List<Message>
    suspend fun loadMoreMessage(conversation: Conversation): List<Message>
    fun getCurrentPage(): Int?
    fun emitMessageExceedResend(message: Message)
    fun getMessageReceiveFlowable(): Flowable<Message?>

    // send message
    fun sendMessage(message: Message, conversation: Conversation)
    fun addMessageConfirmSend(message: Message)
    fun resendMessage(message: Message)
    fun sendTypingEvent()
    fun sendSeenListMessage(messages: List<Message>, conversation: Conversation)
    /**
     * Returns an Int whose meaning is set by the implementation.
     */
    fun sendListSentMessageEvent(
        messages: List<Message>,
        conversation: Conversation
    ): Int

    // emit event change message
    fun updateConfirmStateMessage(message: Message)
    fun addPacketConfirmSent(packet: ReengEventPacket)
    /**
     * Builds the outgoing packet from a message and its conversation without sending it;
     * sendMessagePacket is a separate step.
     */
    fun buildSendPacketMessage(
        message: Message,
        conversation: Conversation
    ): ReengMessagePacket

    fun buildSendCommonMessage(
        conversation: Conversation,
        messageType: Int
    ): Message

    // send & process Packet
    fun addSendMessage(message: Message, conversation: Conversation)
    fun sendMessagePacket(message: Message)

    // Delete message
    fun retrieveMessage(message: Message)
    fun deleteAllMessageConversation(conversationId: Int)

    fun processReceivePacket(
        packet: EventReceivedMessage
    )

    /**
     * May return null, so callers must handle the case where no deliver packet is produced.
     */
    fun createPacketSendDeliver(
        packet: ReengMessagePacket,
        curDeliverState: Int,
        isCreateDeliver: Boolean,
        isBroadcast: Boolean
    ): ReengEventPacket?

    fun release()

    fun getListMessageWhenOpen(): List<Message>
    /**
     * When omitted, timeExpired defaults to 99999999999L; the result may be null.
     */
    fun getCallHistory(timeExpired: Long = 99999999999L): MutableList<CallHistory>?
    fun emitCallMessage(mochaCallMessage: MochaCallMessage, conversation: Conversation)
}
