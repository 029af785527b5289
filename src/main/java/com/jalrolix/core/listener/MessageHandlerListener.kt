package com.jalrolix.core.listener

import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.model.event.EventChangeMessage

/**
 * Callbacks of MessageHandlerImp about messages; every one has an empty default, so listeners
 * override only what they show.
 */
interface MessageHandlerListener {
    fun onNewMessage(message: Message) {}

    fun onReceiveMessage(message: Message) {}

    fun onMessageChangeState(message: Message) {}

    fun onMessageChangeType(message: Message) {}

    /** eventType 0 is a reaction change. */
    fun changeEventMessage(message: Message, sender: String, eventType: Int) {}

    fun sendFailureMessage(message: Message) {}

    /** A toast packet: the sender and its body. */
    fun onToastEvent(content: String?, data: String?) {}

    fun deleteMessage(message: Message) {}

    fun changeMessage(message: EventChangeMessage) {}

    fun endTimedTextMessage(packetId: String) {}
}
