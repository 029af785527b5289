/*
 * Inserts a group notification message; when information must be fetched, the conversation is
 * inserted first, linked to the message by its new id, and then its group information is
 * requested.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

internal inline fun ConversationHandler.handleConfigGroup9(
	isNeedFetchInformation: Ref.BooleanRef,
	conversation: Ref.ObjectRef<Conversation?>,
	messageNotify: Message,
) {
	if (isNeedFetchInformation.element) {
		// Throws NullPointerException if no conversation is held.
		conversation.element!!.id = mochaSDKDB.conversationDao().insert(conversation.element!!)
		messageNotify.conversationId = conversation.element!!.id
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
		getInformationGroup(conversation = conversation.element!!)
	} else {
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
	}
}
