/*
 * Stores a group notification message with its conversation, inserting and then fetching a
 * conversation that needs information, and otherwise updating the conversation's existing row.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

internal inline fun ConversationHandler.handleConfigGroup25(
	isNeedFetchInformation: Ref.BooleanRef, conversation: Ref.ObjectRef<Conversation>,
	messageNotify: Message,
) {
	if (isNeedFetchInformation.element) {
		// The returned insert id is kept on the conversation so the message links to the new row.
		conversation.element.id = mochaSDKDB.conversationDao().insert(conversation.element)
		messageNotify.conversationId = conversation.element.id
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
		getInformationGroup(conversation = conversation.element)
	} else {
		mochaSDKDB.conversationDao().update(conversation.element)
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
	}
}
