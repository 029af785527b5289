/*
 * Stores a group notification message, first inserting the conversation when the flag marks it as
 * new and linking the message to that conversation's generated id; no group information fetch
 * follows.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

suspend fun handleConfigGroupSuspend(
    isNeedFetchInformation: Ref.BooleanRef,
    conversation: Conversation,
    handler: ConversationHandler,
    messageNotify: Message
) {
    if (isNeedFetchInformation.element) {
        // The generated ids are assigned into the passed conversation and message, so the caller
        // sees them after return.
        conversation.id = handler.mochaSDKDB.conversationDao().insert(conversation)
        messageNotify.conversationId = conversation.id
        messageNotify.id = handler.mochaSDKDB.messageDao().insert(messageNotify)
    } else {
        messageNotify.id = handler.mochaSDKDB.messageDao().insert(messageNotify)
    }
}
