/*
 * Saves a group notification message with its conversation: a conversation needing information is
 * inserted, linked and then fetched, while any other is updated in place before the message
 * insert.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

internal inline fun ConversationHandler.saveGroupNotifyMessage(
	isNeedFetchInformation: Ref.BooleanRef,
	conversation: Ref.ObjectRef<Conversation?>,
	messageNotify: Message,
) {
	if (isNeedFetchInformation.element) {
		conversation.element!!.id = mochaSDKDB.conversationDao().insert(conversation.element!!)
		messageNotify.conversationId = conversation.element!!.id
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
		getInformationGroup(conversation = conversation.element!!)
	} else {
		// Throws NullPointerException if no conversation is held.
		mochaSDKDB.conversationDao().update(conversation.element!!)
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
	}
}
