/*
 * Loads the next older page of messages and marks the last page when fewer than 20 arrive.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Conversation

suspend fun loadMessagePage(viewModel: ChatViewModel, conversation: Conversation) {
    val oldMsg =
        viewModel.messageHandler.loadMoreMessage(conversation)
    viewModel.isLastPage = oldMsg.size < 20
}
