/*
 * Loads older messages on the app executor dispatcher, then, back on the caller's context, sets
 * isLastPage and publishes the batch; for example 12 messages gives 12 < 20, so no pages remain.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.AppExecutors
import com.jalrolix.database.entity.Conversation

import kotlinx.coroutines.withContext

suspend fun observerPage(viewModel: ChatViewModel, conversation: Conversation) {
    val oldMsgFile =
        withContext(AppExecutors.getInstance().dispatcher) {
            viewModel.messageHandler.loadMoreMessage(conversation)
        }
    viewModel.isLastPage = oldMsgFile.size < 20

    viewModel.messagesLoadMoreLiveData.value = oldMsgFile
}
