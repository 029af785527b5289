/*
 * Stores a group notification message, first inserting the conversation and requesting its group
 * information when a fetch is needed; otherwise the conversation row is not touched.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

internal inline fun ConversationHandler.handleConfigGroup7(
	isNeedFetchInformation: Ref.BooleanRef, conversation: Ref.ObjectRef<Conversation?>,
	messageNotify: Message,
) {
	if (isNeedFetchInformation.element) {
		// Throws NullPointerException if the holder's conversation is null.
		conversation.element!!.id = mochaSDKDB.conversationDao().insert(conversation.element!!)
		messageNotify.conversationId = conversation.element!!.id
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
		getInformationGroup(conversation = conversation.element!!)
	} else {
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
	}
}
