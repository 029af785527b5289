package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref

// The reply reference is attached to the first message only and then cleared.
internal suspend fun ChatViewModel.sendFileMessage(media: FileMedia, messageWasReplyCopy: Ref.ObjectRef<Message?>): Message? {
    val listMedia = ArrayList<FileMedia>()
    listMedia.add(media)
    val sendMessage = sendMessageHandler.sendListImage(
        listMedia,
        conversation!!,
        settingHandler.imageHdValue == 1,
        messageWasReplyCopy.element
    )
    // Clearing the shared reference means later files in the same batch are sent without the
    // reply.
    messageWasReplyCopy.element = null
    return sendMessage
}
