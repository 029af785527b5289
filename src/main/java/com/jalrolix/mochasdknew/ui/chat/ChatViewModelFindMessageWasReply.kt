/*
 * Searches for the message with the given packet id, scanning the conversation's loaded messages
 * newest-first. If that misses and more pages remain, it loads older pages through messageHandler
 * until it finds a match or gets an empty or short page. Each loaded page goes to
 * messagesLoadMoreLiveData, and a match's index goes to indexMessageReplyLiveData. After the
 * paging loop ends, isFindingReply is cleared on the main dispatcher.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun ChatViewModel.findMessageWasReply(scope: CoroutineScope, conversation: Conversation, packetId: String) {
    val messageList = conversation.messages
    for (i in messageList.size - 1 downTo 0) {
        if (messageList[i].packetId == packetId) {
            indexMessageReplyLiveData.postValue(i)
            return
        }
    }
    if (isLastPage) {
        return
    }
    // Keep loading older pages until the replied message is found or no full page remains
    do {
        val messages: List<Message> = messageHandler.loadMoreMessage(conversation)
        messagesLoadMoreLiveData.postValue(messages)
        // A page shorter than 20 messages, for example 12, marks the final page and stops further
        // loading.
        isLastPage = messages.size < 20
        if (messages.isEmpty()) {
            break
        }
        var findMessage = false
        for (i in messages.size - 1 downTo 0) {
            if (messages[i].packetId == packetId) {
                indexMessageReplyLiveData.postValue(i)
                findMessage = true
                break
            }
        }
        if (findMessage || isLastPage) {
            break
        }
    } while (true)
    scope.launch (Dispatchers.Main) {
        isFindingReply = false
    }
}
