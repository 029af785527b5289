/*
 * Sends a file into the current conversation, optionally as a reply. model.conversation must be
 * non-null.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.entity.Message

internal suspend fun sendFileMessage(
    model: ChatViewModel,
    file: FileMedia,
    messageWasReply: Message?
): Message? {
    return model.sendMessageHandler.sendFile(file, model.conversation!!, messageWasReply)
}
