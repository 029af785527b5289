package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.jalrolix.core.AppExecutors
import com.jalrolix.core.api.response.UploadFileResponse
import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.FileMedia
import com.jalrolix.core.model.FileProgress
import com.jalrolix.core.utils.CompressVideoHolder
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.ImageProcessorUtil
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.UploadFileMessage
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.util.TimerHelper
import com.vincent.videocompressor.VideoCompressInformation
import io.reactivex.Observable
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sends image, file, voice-mail and video messages. Each one is built through the message handler,
 * its local file is prepared, and it is then uploaded through the file upload handler. Video
 * compression results come back through the CompressCallback methods of this class.
 */
@SuppressLint("StaticFieldLeak")
class SendMessageHandlerImp private constructor(
    private val context: Context
) : SendMessageHandler, CompressVideoManager.CompressCallback {
    private val messageHandler by lazy { MessageHandlerImp.getInstance(context) }
    private val appExecutors: AppExecutors by lazy { AppExecutors() }
    /**
     * Logs any uncaught coroutine failure in sendMessageHandlerScope with Timber instead of
     * letting it propagate.
     */
    private val handlerException: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    /**
     * SupervisorJob keeps one failed send from cancelling other sends running in this scope, and
     * Dispatchers.IO suits the database and file work that sendFile launches here.
     */
    private val sendMessageHandlerScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO + handlerException) }
    private val conversationHandler by lazy { ConversationHandler.getInstance(context) }
    private val compressVideoManager: CompressVideoManager by lazy {
        CompressVideoManager.getInstance(
            context
        )
    }
    private val mochaSDKDB: MochaSDKDB by lazy { MochaSDKDB.getInstance(context) }
    private val fileUploadHandler: FileUploadHandler by lazy {
        FileUploadHandlerImp.getInstance(
            context
        )
    }

    /**
     * Reading compressVideoManager here creates the lazy manager at construction and registers
     * this instance, so onCompressSuccess and onCompressFailure receive results for videos started
     * by compressVideo.
     */
    init {
        compressVideoManager.setCompressCallback(this)
    }

    /**
     * Builds and returns a message of type 2 for an image. It reuses a recorded upload of the same
     * path if one exists; otherwise it preprocesses the image, adds the message and starts an
     * upload. When the image width is known, the message can be returned before its filePath is
     * set.
     */
    override suspend fun sendListImage(
        list: List<FileMedia>,
        conversation: Conversation,
        isSendHd: Boolean,
        message: Message?,
        isFromDb: Boolean
    ): Message {
        // Only the first element of the list is sent, and an empty list throws.
        val imageData: FileMedia = list[0]
        val newMessage: Message =
            messageHandler.buildSendCommonMessage(conversation, 2)
        // The lookup key is the original path, which matches the filePath that saveImageMessage
        // stores.
        val uploadFileMessage =
            mochaSDKDB.uploadFileMessageDao().getUploadFileMessage(imageData.path)
        if (uploadFileMessage != null) {
            // reuse an earlier upload of the same file if it is younger than 30 days
            if (TimerHelper.getCurrentTime() - uploadFileMessage.timeUpload < 2592000000L) {
                newMessage.fileId = uploadFileMessage.fileId
                newMessage.directLink = uploadFileMessage.directLink
                newMessage.videoThumb = uploadFileMessage.thumb
                newMessage.fileName = uploadFileMessage.fileName
                newMessage.content = uploadFileMessage.content
                newMessage.filePath = uploadFileMessage.newPath
                newMessage.ratio = uploadFileMessage.ratio
                newMessage.isLoading = false
                newMessage.isFailure = false
                newMessage.originPath = imageData.path
                newMessage.isUseOriginPath = false
                newMessage.setReplyMessage(message)
                messageHandler.sendMessage(newMessage, conversation)
                return newMessage
            } else InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                mochaSDKDB.uploadFileMessageDao().delete(uploadFileMessage)
            }
        }

        newMessage.originPath = imageData.path
        newMessage.fileName = imageData.name
        newMessage.setReplyMessage(message)
        // A nonzero width means the caller already knows the dimensions, so the ratio is set now
        // and the message shows the original file (isUseOriginPath) while preprocessing runs in
        // the background.
        if (imageData.width != 0) {
            newMessage.isUseOriginPath = true
            // Orientations other than 0 and 180 swap the sides. For example, 4000x3000 with
            // orientation 90 gives ratio 3000/4000 = 0.75, widthImage 3000 and heightImage 4000.
            if (imageData.orientation != 0 && imageData.orientation != 180) {
                newMessage.ratio = imageData.height.toFloat() / imageData.width.toFloat()
                newMessage.widthImage = imageData.height
                newMessage.heightImage = imageData.width
            } else {
                newMessage.ratio = imageData.width.toFloat() / imageData.height.toFloat()
                newMessage.widthImage = imageData.width
                newMessage.heightImage = imageData.height
            }
            // The message is added and uploaded only after preprocessing has produced filePath,
            // because uploadMessageFile reads that path.
            InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
                val imageMeta = ImageProcessorUtil.preProcessSendImage(
                    context,
                    imageData,
                    isSendHd,
                    newMessage.packetId + ".jpg"
                );
                // The first entry of imageMeta is the processed file path. When preprocessing
                // returns null, the original path is sent unchanged.
                if (imageMeta != null) {
                    newMessage.filePath = imageMeta[0]
                } else newMessage.filePath = imageData.path
                messageHandler.addSendMessage(newMessage, conversation)
                uploadMessageFile(newMessage)
            }
        } else {
            // Without known dimensions, preprocessing runs in the calling coroutine, because the
            // size comes from imageMeta[1] and imageMeta[2]. For example, 1280 and 720 give a
            // ratio of about 1.78.
            val imageMeta = ImageProcessorUtil.preProcessSendImage(
                context,
                imageData,
                isSendHd,
                newMessage.packetId + ".jpg"
            );
            if (imageMeta != null) {
                newMessage.filePath = imageMeta[0]
                newMessage.ratio =
                    imageMeta[1]!!.toFloat() / imageMeta[2]!!.toFloat()
                newMessage.widthImage = imageMeta[1]!!.toInt()
                newMessage.heightImage = imageMeta[2]!!.toInt()
            } else newMessage.filePath = imageData.path
            messageHandler.addSendMessage(newMessage, conversation)
            uploadMessageFile(newMessage)
        }

        return newMessage
    }

    /**
     * Marks the message as loading and uploads its file on the SDK scope. On errorCode 0 it stores
     * the returned id, link and thumb, saves the message, sends the packet and can record the
     * upload for reuse. A null response, a nonzero errorCode or an exception all end in the
     * failure steps after the try block.
     */
    override fun uploadMessageFile(message: Message, isSave: Boolean, isResendDB: Boolean) {
        message.isLoading = true
        message.statePreSend = 2
        // A resend first emits progress 0, with the resend flag set, so listeners can show the
        // message as restarted.
        if (isResendDB) {
            UploadFileListenerManager.emitUploadProgress(
                FileProgress(
                    message.packetId, 0, 0,
                    message.conversationKey,
                    isResendDB
                )
            )
        }
        InstanceSDK.getSDKCoroutineScope().launch(appExecutors.dispatcher) {
            try {
                fileUploadHandler.uploadFileMessage(message, isResendDB)?.let { uploadFileResponse ->
                    if (uploadFileResponse.errorCode == 0) {
                        message.isLoading = false
                        message.statePreSend = 0
                        message.isFailure = false
                        message.fileId = uploadFileResponse.message
                        message.directLink = uploadFileResponse.link
                        message.videoThumb = uploadFileResponse.thumb
                        // For a message resent from the database, the matching copy held in the
                        // in-memory conversation is updated as well. The search runs from the
                        // newest message and stops at the first id match.
                        if (message.resendLoadFromDB) {
                            conversationHandler.findConversationInMem(message.conversationKey)
                                ?.let { conversation ->
                                    for (i in conversation.messages.size - 1 downTo 0)
                                        if (message.id == conversation.messages[i].id) {
                                            conversation.messages[i].apply {
                                                isLoading = false
                                                isFailure = false
                                            }
                                            message.statePreSend = 0
                                            conversation.messages[i].fileId =
                                                uploadFileResponse.message
                                            conversation.messages[i].directLink =
                                                uploadFileResponse.link
                                            conversation.messages[i].videoThumb =
                                                uploadFileResponse.thumb
                                            UploadFileListenerManager.emitUploadProgress(
                                                FileProgress(
                                                    message.packetId!!, 100, 0,
                                                    message.conversationKey
                                                )
                                            )
                                            break
                                        }
                                }
                        } else UploadFileListenerManager.emitUploadProgress(
                            FileProgress(
                                message.packetId!!, 100, 0,
                                message.conversationKey
                            )
                        )
                        // The message is written to the database after all upload fields are set
                        // and before the packet is sent, so the stored row already holds the file
                        // id and link.
                        mochaSDKDB.messageDao().update(message)
                        // readState -1 is set by sendFile when the media needed copying, so only
                        // those copies are deleted here.
                        if (message.readState == -1) {
                            // the file was a local copy made before sending, delete it once uploaded
                            if (message.filePath != null && message.filePath!!.isNotEmpty()) {
                                FileUtils.deleteFile(message.filePath)
                                message.filePath = null
                            }

                        }
                        // The packet goes out only after a successful upload, so it carries the
                        // fileId and directLink set above.
                        messageHandler.sendMessagePacket(message)
                        if (isSave) saveImageMessage(
                            message,
                            uploadFileResponse,
                            message.filePath!!,
                            message.content
                        )
                        // Returning here skips the failure handling below, which otherwise runs
                        // for every non-success outcome.
                        return@launch
                    } else {
                        Timber.e("upload file failure errorCode")

                    }
                }
            } catch (e: Exception) {
                Timber.e(e.message)
            }
            // On failure, the in-memory copy of a resent message is marked failed. The message
            // itself stops loading, and listeners are told through emitMessageFileIOFail.
            if (message.resendLoadFromDB) {
                conversationHandler.findConversationInMem(message.conversationKey)
                    ?.let { conversation ->
                        for (i in conversation.messages.size - 1 downTo 0)
                            if (message.id == conversation.messages[i].id) {
                                conversation.messages[i].apply {
                                    isLoading = false
                                    isFailure = true
                                }
                                break
                            }
                    }
            }
            message.isLoading = false
            message.statePreSend = 0
            UploadFileListenerManager.emitMessageFileIOFail(message)
        }

    }

    /**
     * Passes the upload handler's progress stream through unchanged.
     */
    override fun uploadFileObservable(): Observable<FileProgress> {
        return fileUploadHandler.uploadFileMessageObservable()
    }

    /**
     * Builds a file or voice-mail message, adds it, stores it, and then either copies the file
     * first or uploads it directly. The work runs in sendMessageHandlerScope, so the message is
     * returned before any of it finishes.
     */
    override suspend fun sendFile(
        media: FileMedia,
        conversation: Conversation,
        message: Message?
    ): Message {


        // A media type of 5 is sent as Message.FILE, and any other type as Message.VOICE_MAIL.
        val messageType: Int =
            if (media.type
                == 5
            ) Message.FILE else Message.VOICE_MAIL

        val newMessage: Message =
            messageHandler.buildSendCommonMessage(
                conversation,
                messageType
            )
        // A voice mail is uploaded from its own path. A file keeps its source only in originPath,
        // which copyFileBeforeSend reads.
        if (messageType == Message.VOICE_MAIL) {
            newMessage.filePath = media.path
        } else {
            newMessage.originPath = media.path

        }
        newMessage.fileName = media.name
        newMessage.fileSize = media.size
        newMessage.duration = media.duration
        newMessage.tagContent = media.mimeType
        newMessage.setReplyMessage(message)
        // Status -1 and readState -1 mark a message whose file still has to be copied.
        // uploadMessageFile later uses readState -1 to delete that copy after upload.
        if (media.needCopy) {
            newMessage.status = -1
            newMessage.readState = -1
        }
        sendMessageHandlerScope.launch {
            // The message is added without a database insert and then inserted explicitly, before
            // any copy or upload begins.
            messageHandler.addSendMessageWithoutInsertDB(newMessage, conversation)
            messageHandler.insertMessageToDB(newMessage)
            if (media.needCopy) {
                copyFileBeforeSend(newMessage)
            } else {
                uploadMessageFile(newMessage, false)
            }
        }

        return newMessage

    }

    /**
     * Copies the content at originPath into a cache file named by packetId, then uploads that
     * copy. When the mime type in tagContent has no known extension, or the stream cannot be
     * opened, nothing happens and the status stays as it was.
     */
    override fun copyFileBeforeSend(message: Message) {
        message.originPath?.let { origin ->
            val uriOrigin: Uri = Uri.parse(origin)
            var fileOutput: FileOutputStream? = null
            try {
                // tagContent holds the mime type set by sendFile. For example, "application/pdf"
                // yields "pdf".
                val extension =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(message.tagContent)
                if (extension != null) {
                    context.contentResolver.openInputStream(uriOrigin)?.use { fileInputStream ->
                        val filePath: File = FileUtils.createCacheFile(
                            context,
                            message.packetId,
                            extension
                        )
                        fileOutput = FileOutputStream(
                            filePath
                        )
                        val bufferedInputStream: BufferedInputStream = BufferedInputStream(
                            fileInputStream
                        )
                        var len: Int
                        val buffer = ByteArray(1024)

                        // The copy runs in 1024-byte chunks until read returns -1 at the end of
                        // the stream.
                        while (bufferedInputStream.read(buffer)
                                .also { len = it } != -1
                        ) fileOutput!!.write(buffer, 0, len)
                        // Status 0 replaces the -1 set by sendFile once the copy exists, and the
                        // change is saved before the upload starts.
                        message.filePath = filePath.absolutePath
                        message.status = 0
                        mochaSDKDB.messageDao().update(message)
                        uploadMessageFile(
                            message,
                            false,
                            message.resendLoadFromDB
                        )
                        fileInputStream.close()
                    }
                }

            } catch (e: Exception) {
                Timber.e(e)
                // copying failed, mark the message as failed to send
                message.status = 2
                messageHandler.sendFailureMessage(message)
            } finally {
                fileOutput?.flush()
                fileOutput?.close()
            }
        }
    }

    /**
     * Adds an already built message, then uploads its file, which relies on filePath being set by
     * the caller.
     */
    override fun sendImage(message: Message, conversation: Conversation) {
        messageHandler.addSendMessage(message, conversation)
        uploadMessageFile(message)
    }

    /**
     * Records a finished upload under the original path, so that sendListImage can reuse it for
     * the same file within the age limit. timeUpload is the current time, which that age check
     * compares against.
     */
    private fun saveImageMessage(
        message: Message,
        response: UploadFileResponse,
        filePath: String,
        content: String?
    ) {
        val fileSave = UploadFileMessage(
            filePath = message.originPath!!,
            fileName = message.fileName!!
        )
        fileSave.directLink = response.link
        fileSave.fileId = response.message
        fileSave.thumb = response.thumb
        fileSave.newPath = filePath
        fileSave.content = content
        fileSave.ratio = message.ratio
        fileSave.timeUpload = TimerHelper.getCurrentTime()
        mochaSDKDB.uploadFileMessageDao().insert(fileSave)
    }


    /**
     * Adds a type 4 message to the showing conversation, using a ratio taken from the first frame
     * that Glide decodes. submit().get() blocks until the bitmap is loaded and may throw the
     * declared exceptions. This overload starts no compression or upload.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override suspend fun sendVideo(
        media: FileMedia,
        message: Message?,
        needConversationId: Boolean
    ): Message {
        var newMessage: Message
        // This overload builds on the showing conversation and throws if none is showing.
        val conversation: Conversation = conversationHandler.showingconversation!!
        newMessage = messageHandler.buildSendCommonMessage(
            conversation,
            4
        )
        newMessage.fileName = media.name
        newMessage.fileSize = media.size
        newMessage.duration = media.duration
        newMessage.originPath = media.path
        val bitmap =
            Glide.with(context).asBitmap().load(media.path).submit().get()
        // The conversation id is copied onto the message only when the caller asks for it.
        if (needConversationId) {
            newMessage.conversationId = conversation.id
        }
        newMessage.ratio = bitmap.width.toFloat() / bitmap.height.toFloat()

        newMessage.setReplyMessage(message)
        messageHandler.addSendMessage(newMessage, conversation)
        return newMessage

    }

    /**
     * Builds a type 4 video message with a thumbnail, adds it, and then either compresses the
     * video or uploads the original file directly.
     */
    override suspend fun sendVideo(
        media: FileMedia,
        conversation: Conversation,
        information: VideoCompressInformation,
        isHd: Boolean,
        message: Message?,
        needConversationId: Boolean
    ): Message {
        var newMessage: Message
        newMessage = messageHandler.buildSendCommonMessage(
            conversation,
            4
        )
        newMessage.fileName = media.name
        newMessage.fileSize = media.size
        newMessage.duration = media.duration
        newMessage.originPath = media.path
        // callState carries the HD choice, 1 for HD and 0 otherwise.
        newMessage.callState = if (isHd) 1 else 0
        if (needConversationId) {
            newMessage.conversationId = conversation.id
        }
        // A thumbnail is produced from the media, and its dimensions give the ratio. When none is
        // produced, the media path stands in for the thumbnail and the ratio is 1.
        val imageMeta = ImageProcessorUtil.preProcessSendImage(
            context, media, isHd, newMessage.packetId + ".jpg"
        )
        if (imageMeta != null) {
            newMessage.videoThumbLocal = imageMeta[0]
            newMessage.ratio =
                imageMeta[1]!!.toFloat() / imageMeta[2]!!.toFloat()
        } else {
            newMessage.videoThumbLocal = media.path
            newMessage.ratio = 1f
        }

        newMessage.setReplyMessage(message)

        messageHandler.addSendMessage(newMessage, conversation)
        if (information.isNeedCompress) {
            compressVideo(newMessage, information, conversation)
        } else {
            // Without compression, the original path is the file that gets uploaded.
            newMessage.filePath = media.path
            uploadMessageFile(
                newMessage,
                false,
                newMessage.resendLoadFromDB
            )
        }
        return newMessage


    }

    /**
     * Sets statePreSend to 1 while compression runs and notifies observers. The result arrives
     * later through onCompressSuccess or onCompressFailure, which reset statePreSend to 0.
     */
    override fun compressVideo(
        message: Message,
        videoCompressInformation: VideoCompressInformation,
        conversation: Conversation
    ) {
        message.statePreSend = 1
        messageHandler.notifyMessageChangeState(message)
        compressVideoManager.startCompress(
            CompressVideoHolder(
                videoCompressInformation,
                message,
                conversation
            )
        )
    }

    /**
     * Saves the message in the background and uploads its file on the calling thread's schedule,
     * without waiting for the save to finish.
     */
    override fun onCompressSuccess(message: Message) {
        message.statePreSend = 0
        messageHandler.notifyMessageChangeState(message)
        InstanceSDK.getSDKCoroutineScope()
            .launch(appExecutors.dispatcher) {
                mochaSDKDB.messageDao().update(message)
            }
        uploadMessageFile(
            message,
            false,
            message.resendLoadFromDB
        )
    }

    /**
     * If compression fails, the original file is still sent when it exists and is under
     * 100,000,000 bytes. For example, an 80,000,000-byte file is uploaded uncompressed, while a
     * 150,000,000-byte file, or a missing one, marks the message failed and notifies listeners.
     */
    override fun onCompressFailure(message: Message) {
        val videoFile = File(message.originPath)
        message.statePreSend = 0
        if (videoFile.exists()) {
            // fall back to uploading the original file if it is small enough
            if (videoFile.length() < 100000000L) {
                message.filePath = message.originPath
                uploadMessageFile(
                    message,
                    false,
                    message.resendLoadFromDB
                )
                return
            }
        }
        message.isLoading = false
        message.isFailure = true
        UploadFileListenerManager.emitMessageFileIOFail(message)
    }


    override fun sendLocation(
        filePath: String?,
        latLog: LatLng,
        address: String,
        conversation: Conversation,
        message: Message?
    ) {

    }

    companion object {


        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: SendMessageHandlerImp? = null

        /**
         * Every call takes the lock. Only the first caller's context is kept, and the contexts
         * passed in later calls are ignored.
         */
        fun getInstance(context: Context): SendMessageHandlerImp {
            synchronized(this) {
                var instance =
                    INSTANCE
                if (instance ==
                    null
                ) {
                    instance =
                        SendMessageHandlerImp(
                            context
                        )
                    INSTANCE =
                        instance
                }
                return instance
            }
        }
    }
}
