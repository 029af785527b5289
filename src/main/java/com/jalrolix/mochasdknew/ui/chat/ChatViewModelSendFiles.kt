/*
 * Sends picked media: type-3 entries go through sendVideo first, then each other file is sent
 * sequentially on appExecutors.dispatcher via sendFileMessage, and each non-null message is posted
 * to sendMessageListLiveData.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.entity.Message
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

// Videos are sent right away; the remaining files are sent one by one afterwards.
internal suspend fun ChatViewModel.sendFilesBody(files: List<FileMedia>, messageWasReplyCopy: Ref.ObjectRef<Message?>) {
    val listImageVideo = ArrayList<FileMedia>()
    for (f in files) {
        if (f.type == 3) {
            sendVideo(f, messageWasReplyCopy.element)
            // Clearing the shared reply reference keeps it on the first message sent only.
            messageWasReplyCopy.element = null
        } else {
            listImageVideo += f
        }
    }
    for (f in listImageVideo) {
        val message = withContext(appExecutors.dispatcher) {
            sendFileMessage(f, messageWasReplyCopy)
        }
        sendMessageListLiveData.postData(message ?: continue)
    }
}
