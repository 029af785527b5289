package com.jalrolix.core.handler

import com.jalrolix.database.entity.Conversation
import kotlinx.coroutines.launch

/**
 * Hide nhiều cuộc trò chuyện với danh sách [conversationKeys]
 *
 * @param conversationKeys danh sách các [Conversation.conversationKey] các cuộc trò chuyện được ẩn đi, ngăn cách nhau bởi dấu phẩy
 */
internal inline fun ConversationHandler.hideConversation(conversationKeys: String?) {
	// Keys are not trimmed; a key with no matching conversation is skipped.
	conversationKeys?.split(",")?.forEach {
		findConversationByKey(it)?.let { conversation ->
			conversation.hide = 1
			// A type 1 conversation with no messages stays in listConversation.
			if (conversation.type != 1 || conversation.messages.isNotEmpty()) {
				listConversation.remove(conversation)
			}
			if (conversation.type == 1) {
				listGroupConversation.remove(conversation)
				notifyDeleteConversation(conversation)
			} else {
				TimedMessageManager.getInstance().stopCountDownWhenDeleteThread(conversation.conversationKey)
				notifyDeleteConversation(conversation, 1)
			}
			// The row is saved asynchronously, after the in-memory lists and listeners have
			// changed.
			conversationHandlerScope.launch {
				mochaSDKDB.conversationDao().update(conversation)
			}
		}
	}
}
