/*
 * Persists a group notification message; if the flag says the conversation is new, it inserts the
 * conversation first, links the message to the new id, then has the handler fetch group
 * information.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

suspend fun handleConfigGroupSecond(
    isNeedFetchInformation: Ref.BooleanRef,
    conversationRef: Ref.ObjectRef<Conversation?>,
    handler: ConversationHandler,
    messageNotify: Message
) {
    if (isNeedFetchInformation.element) {
        // The conversation must be stored before the message to obtain the id the message
        // references; a null reference here throws a NullPointerException.
        conversationRef.element!!.id = handler.mochaSDKDB.conversationDao()
            .insert(conversationRef.element!!)
        messageNotify.conversationId = conversationRef.element!!.id
        messageNotify.id = handler.mochaSDKDB.messageDao().insert(messageNotify)
        handler.getInformationGroup(conversationRef.element!!)
    } else {
        messageNotify.id = handler.mochaSDKDB.messageDao().insert(messageNotify)
    }
}
