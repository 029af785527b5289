/*
 * Publishes the receivers whose typing has ended, always for conversations of type 0 and otherwise
 * only when showTyping is true.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.PhoneNumber

suspend fun notifyEndTyping(viewModel: ChatViewModel, conversation: Conversation, receivers: List<PhoneNumber>, showTyping: Boolean) {
    if (conversation.type == 0) {
        viewModel.endTypingEvent.value = receivers
    } else if (showTyping) {
        viewModel.endTypingEvent.value = receivers
    }
}
