/*
 * Declares the sending operations for chat media, covering image lists, files, videos and
 * locations. It also declares the upload, copy and compression steps that ResendMessageHandler
 * calls to restart a stalled message. The suspend send methods return a Message or null.
 * uploadFileObservable exposes upload progress as FileProgress events.
 */
package com.jalrolix.core.handler

import com.google.android.gms.maps.model.LatLng
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.FileProgress
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.vincent.videocompressor.VideoCompressInformation

import io.reactivex.Observable

import java.util.concurrent.ExecutionException

interface SendMessageHandler {
    suspend fun sendListImage(images:List<FileMedia>, conversation: Conversation,isCompress:Boolean,message: Message? = null,isFromMessage:Boolean = true):Message?

    suspend fun sendFile(mediaFile: FileMedia, conversation: Conversation, message: Message? =null):Message?
    @Throws(InterruptedException::class, ExecutionException::class)
    suspend fun sendVideo(media: FileMedia,message: Message? = null,isCompress: Boolean = true):Message?

    suspend fun sendVideo(
        media: FileMedia,
        conversation: Conversation,
        information: VideoCompressInformation,
        isCompress: Boolean,
        message: Message? = null,
        isNeedUpload:Boolean = true,
    ):Message?

    fun sendLocation(
        path: String?,
        latLng: LatLng,
        address: String,
        conversation: Conversation,
        message:Message? = null
    )

    /**
     * When callers omit the flags, isVideo defaults to true and resendLoadFromDb to false.
     * ResendMessageHandler always passes message.resendLoadFromDB through.
     */
    fun uploadMessageFile(
        message: Message,
        isVideo: Boolean = true,
        resendLoadFromDb: Boolean = false
    )

    fun uploadFileObservable():Observable<FileProgress>
    /**
     * ResendMessageHandler calls this for FILE messages with readState -1 and no filePath, before
     * any upload.
     */
    fun copyFileBeforeSend(msg: Message)
    /**
     * ResendMessageHandler calls this when canShare reports isNeedCompress, passing the message's
     * conversation.
     */
    fun compressVideo(
        msg: Message,
        compressInformation: VideoCompressInformation,
        conversation: Conversation
    )

    fun sendImage(message: Message, conversation: Conversation)
}
