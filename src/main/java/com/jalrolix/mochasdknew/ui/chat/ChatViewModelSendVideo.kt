/*
 * Checks a video with CompressVideoUtil.canShare under the HD setting, passes the result to
 * sendMessageHandler.sendVideo and posts the message; a rejected file or any exception posts an
 * error string to errorContent.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.utils.CompressVideoUtil
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R

internal suspend fun ChatViewModel.sendVideoBody(fileMedia: FileMedia, messageWasReply: Message?) {
    try {
        val information = CompressVideoUtil.canShare(
            fileMedia.path,
            settingHandler.imageHdValue == 1
        )
        // A null check result stops the send with the size-limit message.
        if (information == null) {
            errorContent.postValue(
                app.applicationContext.getString(R.string.ms_max_video_file_size)
            )
            return
        }
        val message = sendMessageHandler.sendVideo(
            fileMedia,
            conversation!!,
            information,
            settingHandler.imageHdValue == 1,
            messageWasReply
        )
        // A null message is not posted.
        message?.let { sendMessageListLiveData.postData(it) }
    } catch (e: Exception) {
        errorContent.postValue(app.applicationContext.getString(R.string.ms_error_occur))
    }
}
