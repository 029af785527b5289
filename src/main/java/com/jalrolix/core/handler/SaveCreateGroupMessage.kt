/*
 * Links a group-creation notice message to its conversation, then stores it and writes the new row
 * id back into it.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message

internal suspend fun ConversationHandler.saveCreateGroupMessage(
    messageNotifyCreate: Message,
    conversation: Conversation
) {
    messageNotifyCreate.conversationId = conversation.id
    messageNotifyCreate.id = mochaSDKDB.messageDao().insert(messageNotifyCreate)
}
