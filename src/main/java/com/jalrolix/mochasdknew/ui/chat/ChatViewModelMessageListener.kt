/*
 * Routes message events from the message handler into a chat view model, passing on only those
 * whose conversation key matches the view model's open conversation. Each callback posts to its
 * own stream on the view model, so the screen observes new, received, failed and changed messages
 * separately; changeEventMessage is the one path that posts without that key check.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.listener.MessageHandlerListener
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.model.event.EventChangeMessage
import com.jalrolix.util.Log

open class ChatViewModelMessageListener(val viewModel: ChatViewModel) : MessageHandlerListener {

    override fun onToastEvent(content: String?, data: String?) {
        super.onToastEvent(content, data)

    }

    override fun onNewMessage(message: Message) {
        if (message.conversationKey == viewModel.conversation?.conversationKey) {
            // message type 12 and direction 0 go to the send list
            if (message.messageType == Message.NOTIFY || message.direction == 0) {
                viewModel.sendMessageListLiveData.postData(message)
            } else {
                viewModel.receiveMessages.postData(message)
            }
        }
    }

    override fun onReceiveMessage(message: Message) {
        if (message.conversationKey == viewModel.conversation?.conversationKey) {
            // The voice sticker is played before the message is posted to the received stream.
            viewModel.playVoiceSticker(message)
            viewModel.receiveMessages.postData(message)
        }
    }

    override fun sendFailureMessage(message: Message) {
        super.sendFailureMessage(message)
        if (message.conversationKey == viewModel.conversation?.conversationKey) {
            // Only the packet id is posted, so observers must find the failed message by that id.
            viewModel.eventFileMessageIOFailure.postData(message.packetId)
        }
    }

    override fun onMessageChangeState(message: Message) {
        if (message.conversationKey == viewModel.conversation?.conversationKey) {
            // Any state change posts a FileProgress with both counts zero, keyed by packet id and
            // conversation.
            viewModel.progressLiveData.postValue(
                FileProgress(message.packetId, 0, 0, message.conversationKey)
            )
        }
    }

    override fun onMessageChangeType(message: Message) {
        super.onMessageChangeType(message)
        if (message.conversationKey == viewModel.conversation?.conversationKey) {
            viewModel.messageChangeTypeEvent.postValue(message)
        }
    }

    override fun changeEventMessage( message: Message, sender:String , eventType:Int) {
        super.onMessageChangeType(message)

        // Logs the whole message as JSON at error level on every event.
        Log.e(ChatViewModelMessageListener::class.java.canonicalName,"changeEventMessage type: $eventType message: ${message.getJsonString()}")
        viewModel._eventChangeMessageLiveData.postData(EventChangeMessage(message,sender,eventType))
    }
}
