/*
 * Saves a group notification message, inserting the conversation first and fetching its group
 * information when the flag asks for it, so the message carries the conversation's new id.
 */
package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

internal inline fun ConversationHandler.insertGroupNotifyMessage(
	isNeedFetchInformation: Ref.BooleanRef, conversation: Conversation,
	messageNotify: Message,
) {
	if (isNeedFetchInformation.element) {
		conversation.id = mochaSDKDB.conversationDao().insert(conversation)
		messageNotify.conversationId = conversation.id
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
		getInformationGroup(conversation = conversation)
	} else {
		messageNotify.id = mochaSDKDB.messageDao().insert(messageNotify)
	}
}
