/*
 * Scans the conversation's loaded messages for a survey whose duration is 1 and whose fileId
 * matches the received message. If one is found, its duration is set to 0 and saved. Otherwise the
 * DAO removes the last survey for that fileId and conversation id.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

class IncomingMessageGroupUpdateAction(
    private val conversation: Conversation,
    private val handler: MessageHandlerImp,
    private val receiveMessage: Message
) {
    fun run() {
        val messageUpdate = conversation.messages
        var messageLastSurvey: Message? = null
        for (m in messageUpdate) {
            // Only the first match is changed, and any later matches keep duration 1.
            if (m.messageType == Message.SURVEY && m.duration == 1L && m.fileId == receiveMessage.fileId) {
                messageLastSurvey = m
                break
            }
        }
        // Reset the matching survey message if present, otherwise drop the last stored survey
        if (messageLastSurvey != null) {
            messageLastSurvey.duration = 0
            handler.mochaSDKDB.messageDao().update(messageLastSurvey)
        } else {
            handler.mochaSDKDB.messageDao()
                .removeMessageLastSurvey(receiveMessage.fileId ?: "", conversation.id)
        }
    }
}
