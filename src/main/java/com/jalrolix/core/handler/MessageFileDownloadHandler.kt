/*
 * Downloads the media files attached to chat messages: it picks a local destination path from the
 * message type, hands a MessageFileDownloadRequest to the shared DownloadHandler, and turns the
 * handler's callbacks into message field changes, database writes and FileProgress events on
 * downloadFileMessageEvent. It has three entry points. startDownloadMediaMessage runs inside the
 * class's own coroutine scope and passes this instance as the listener. saveFileMessage and
 * downloadMessageVideo start the download at once and wrap the callbacks, so the caller's listener
 * runs first and this class's handlers run next. release cancels the scope that
 * startDownloadMediaMessage relies on.
 */
package com.jalrolix.core.handler

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import androidx.core.content.ContextCompat

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.download.DownloadHandler
import com.jalrolix.core.download.DownloadListener
import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.core.model.FileProgress
import com.jalrolix.core.model.MessageFileDownloadRequest
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.util.TimerHelper

import io.reactivex.subjects.PublishSubject

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements DownloadListener so the instance itself can be passed as the callback target in
 * startDownloadMediaMessage.
 */
class MessageFileDownloadHandler(val context: Context) : DownloadListener {

    /**
     * This handler does nothing, so an exception thrown inside a launched coroutine is dropped
     * silently: no event is emitted and no failure flag is set.
     */
    private val handlerException = CoroutineExceptionHandler { _, _ -> }
    /**
     * A PublishSubject does not replay events, so a subscriber receives only progress and
     * completion events emitted after it subscribes.
     */
    val downloadFileMessageEvent: PublishSubject<FileProgress> by lazy {
        PublishSubject.create<FileProgress>()
    }
    /**
     * Filled on the first call to any entry point rather than at construction.
     */
    private var downloadHandler: DownloadHandler? = null
    internal val mochaSDKDB by lazy {
        MochaSDKDB.getInstance(context)
    }

    private val reengAccountHandler by lazy {
        ReengAccountHandler.getInstance(context)
    }
    private val urlConfigHelper by lazy {
        UrlConfigHelper.getInstance(context)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: MessageFileDownloadHandler? = null

        /**
         * Double-checked locking over the volatile field: the first context passed creates the
         * singleton, and context arguments on later calls are ignored.
         */
        fun getInstance(context: Context): MessageFileDownloadHandler {
            return instance ?: synchronized(this) {
                instance ?: MessageFileDownloadHandler(context).also {
                    instance = it
                }
            }
        }
    }

    /**
     * With SupervisorJob, one failing child does not cancel the others. Once release has cancelled
     * the scope, the lazy value is never rebuilt, so later launches on it do not run their body.
     */
    private val messageFileHandlerScope by lazy {
        CoroutineScope(
            SupervisorJob() + AppExecutors.getInstance()
                .dispatcher + handlerException
        )
    }

    fun startDownloadMediaMessage(message: Message) {
        message.isLoading = true
        if (downloadHandler == null)
            downloadHandler = DownloadHandler.getInstance()
        messageFileHandlerScope.launch {
            // Without an account nothing is downloaded and no event is emitted.
            if (reengAccountHandler?.getReengAccount() != null) {
                // The URL depends on the type. For SHARE_VIDEO it is the thumbnail URL as stored.
                // For IMAGE_LINK it is the raw directLink. Every other type passes directLink
                // through getUrlWithDomainFileV1. A missing value becomes an empty string.
                val requestUrl = if (message.messageType == Message.SHARE_VIDEO) {
                    message.videoThumb ?: ""
                } else if (message.messageType != Message.IMAGE_LINK) {
                    urlConfigHelper.getUrlWithDomainFileV1(message.directLink)
                } else {
                    message.directLink ?: ""
                }
                // Types 2 and 4 get "<packetId>.jpg". Type 5 takes the extension from the base
                // name, falling back to "aac": fileName "voice/x.m4a" with packetId "p1" gives
                // "p1.m4a". Any other type gets "<packetId>_<base name>".
                val file = when (message.messageType) {
                    2, 4 -> {
                        FileUtils.createImageFile(context, "${message.packetId}" + ".jpg")?.absolutePath
                    }

                    5 -> {
                        val fileNameFile = fileNameOnly(message.fileName ?: message.directLink) ?: ""
                        val extension = FileUtils.getExtension(fileNameFile)
                            ?: "aac"
                        val fileName = message.packetId + "."+ extension
                        FileUtils.createRecordFile(context,extension,fileName)?.absolutePath
                    }

                    else -> {

                        FileUtils.createFile(context,"${message.packetId}_${fileNameOnly(message.fileName ?: message.directLink) ?: ""}")?.absolutePath
                    }
                }
                // A null path, meaning file creation failed, starts no download.
                file?.let { filePath ->
                    val downloadRequest = MessageFileDownloadRequest(message, requestUrl, filePath)
                    // Setting the id to packetId lets FileProgress events be matched back to the
                    // message.
                    downloadRequest.id = message.packetId
                    downloadHandler?.startDownload(downloadRequest, this@MessageFileDownloadHandler)
                }
            }
        }
    }

    /**
     * Unlike startDownloadMediaMessage, this method runs on the calling thread, always resolves
     * directLink through getUrlWithDomainFileV1, and leaves the request id unassigned.
     */
    fun saveFileMessage(message: Message, listener: DownloadListener?) {
        if (downloadHandler == null)
            downloadHandler = DownloadHandler.getInstance()
        // On API 30 and above, destinations come from FileUtils helpers with no permission check.
        // Below that, a public folder is used only when WRITE_EXTERNAL_STORAGE is granted;
        // otherwise a timed private file is used.
        val file: File? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (message.messageType) {
                2 -> {
                    // Type 2 takes its extension from directLink through getExtensionFromMime,
                    // falling back to "jpg".
                    FileUtils.createImageFile(
                        context,
                        null,
                        true,
                        message.directLink?.let {
                            FileUtils.getExtensionFromMime(
                                it
                            )
                        } ?: "jpg"
                    )
                }

                4 -> {
                    // Type 4 takes its extension from directLink, falling back to "mp4".
                    FileUtils.createFileVideo(
                        context,
                        null,
                        message.directLink?.let {
                            FileUtils.getExtensionFromUrl(
                                it
                            )
                        } ?: "mp4"
                    )
                }

                else -> createTimedFile(message)
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The folder follows the type. The name is the base of fileName; when that yields
                // nothing, directLink must be non-null because of the !! below.
                FileUtils.createPublicFileLegacy(
                    when (message.messageType) {
                        2 -> Environment.DIRECTORY_PICTURES
                        4 -> Environment.DIRECTORY_MOVIES
                        else -> Environment.DIRECTORY_DOWNLOADS
                    },
                    fileNameOnly(message.fileName) ?: FileUtils.getNameFile(message.directLink!!, true)
                )
            } else {
                createTimedFile(message)
            }
        }
        file?.let {
            val requestUrl = UrlConfigHelper.getInstance(context)
                .getUrlWithDomainFileV1(message.directLink)
            val downloadRequest = MessageFileDownloadRequest(message, requestUrl, it.absolutePath)
            // The loading flag is set only once a destination file exists.
            message.isLoading = true
            downloadHandler?.startDownload(downloadRequest,
                object : DownloadListener {
                    override fun progressDownloaded(request: DownloadRequest, percent: Int) {
                        listener?.progressDownloaded(request, percent)
                        this@MessageFileDownloadHandler.progressDownloaded(request, percent)
                    }

                    // This does not call the class's own downloadCompleted, so filePath is not set
                    // and the database is not updated; only the flags and the 100 percent event
                    // change.
                    override fun downloadCompleted(request: DownloadRequest) {
                        listener?.downloadCompleted(request)
                        message.downloadType = Message.DOWNLOAD_NONE
                        message.isLoading = false
                        message.isFailure = false
                        val fileProgress = FileProgress(
                            downloadRequest.id,
                            100,
                            -1,
                            message.conversationKey
                        )
                        downloadFileMessageEvent.onNext(fileProgress)
                    }

                    override fun downloadFailure(request: DownloadRequest, exception: Exception?) {
                        listener?.downloadFailure(request)
                        message.downloadType = Message.DOWNLOAD_NONE
                        // The class's failure handler deletes the partial file, sets isFailure and
                        // reports the failure.
                        this@MessageFileDownloadHandler.downloadFailure(request)
                    }
                }
            )
        }

    }

    fun downloadMessageVideo(message: Message, listener: DownloadListener?) {
        if (downloadHandler == null)
            downloadHandler = DownloadHandler.getInstance()
        val requestUrl = UrlConfigHelper.getInstance(context)
            .getUrlWithDomainFileV1(message.directLink)
        // The file is named by packetId, and its extension comes from the resolved URL, falling
        // back to "mp4".
        val fileName = message.packetId
        val extension = FileUtils.getExtensionFromUrl(requestUrl)
        val file =
            FileUtils.createFileVideo(context, fileName, extension ?: "mp4")
        file?.let {
            val downloadRequest =
                MessageFileDownloadRequest(message, requestUrl, it.absolutePath)
            downloadHandler?.startDownload(
                downloadRequest, object : DownloadListener {
                    override fun progressDownloaded(request: DownloadRequest, percent: Int) {
                        listener?.progressDownloaded(request, percent)
                        this@MessageFileDownloadHandler.progressDownloaded(request, percent)
                    }

                    override fun downloadCompleted(downloadRequest: DownloadRequest) {
                        listener?.downloadCompleted(downloadRequest)
                        // The cast assumes DownloadHandler passes back the same
                        // MessageFileDownloadRequest that was started.
                        val messageRequest = downloadRequest as MessageFileDownloadRequest
                        val requestMessage = messageRequest.message
                        requestMessage.downloadType = Message.DOWNLOAD_NONE
                        requestMessage.isLoading = false
                        requestMessage.isFailure = false
                        // Unlike saveFileMessage, this stores the downloaded path and persists the
                        // message after emitting the event.
                        requestMessage.filePath = messageRequest.path
                        val fileProgress = FileProgress(
                            messageRequest.id,
                            100,
                            -1,
                            requestMessage.conversationKey
                        )
                        downloadFileMessageEvent.onNext(fileProgress)
                        mochaSDKDB.messageDao().update(requestMessage)
                    }

                    override fun downloadFailure(request: DownloadRequest, exception: Exception?) {
                        listener?.downloadFailure(request)
                        message.downloadType = Message.DOWNLOAD_NONE
                        this@MessageFileDownloadHandler.downloadFailure(request)
                    }

                }
            )
        }
    }

    /**
     * Completion path for startDownloadMediaMessage. The message is updated in the database before
     * the 100 percent event, so subscribers reacting to it can read the saved path.
     */
    override fun downloadCompleted(downloadRequest: DownloadRequest) {
        if (downloadRequest is MessageFileDownloadRequest) {
            val message = downloadRequest.message
            message?.let {
                it.downloadType = Message.DOWNLOAD_NONE
                it.isLoading = false
                it.isFailure = false

                if (message.messageType == Message.SHARE_VIDEO) {
                    // For SHARE_VIDEO the download is the thumbnail, so the path goes to
                    // videoThumbLocal instead of filePath.
                    it.videoThumbLocal = downloadRequest.path
                } else {
                    it.filePath = downloadRequest.path
                }
                mochaSDKDB.messageDao().update(message)
            }
        }
        val fileProgress = FileProgress(
            downloadRequest.id,
            100,
            -1,
            (downloadRequest as MessageFileDownloadRequest).message.conversationKey
        )
        downloadFileMessageEvent.onNext(fileProgress)
    }

    override fun progressDownloaded(request: DownloadRequest, percent: Int) {
        (request as MessageFileDownloadRequest).message?.also {
            it.progress = percent
        }
        // A raw 100 is reported as 99 (57 stays 57), so 100 appears only in completion events.
        val progress = if (percent == 100) 99 else percent
        val fileProgress = FileProgress(request.id, progress, -1, request.message.conversationKey)
        downloadFileMessageEvent.onNext(fileProgress)
    }

    override fun downloadFailure(request: DownloadRequest, exception: Exception?) {
        val messageRequest = request as MessageFileDownloadRequest
        // Removes the partial file, so a failed download leaves nothing at the destination path.
        FileUtils.deleteFile(messageRequest.path)
        val message = messageRequest.message
        message?.downloadType = Message.DOWNLOAD_NONE
        message?.isLoading = false
        message?.isFailure = true
        // Failures are reported through UploadFileListenerManager, not through
        // downloadFileMessageEvent.
        UploadFileListenerManager.emitMessageFileIOFail(message)
    }

    fun release() {
        messageFileHandlerScope.cancel()
    }

    /**
     * A file under /files named by the current time, with the extension of the link or file name
     * when it has one.
     */
    private fun createTimedFile(message: Message): File? {
        // The extension comes from directLink, else fileName, else nothing. With fileName
        // "report.pdf" the result is "FILE_<time>.pdf"; with no extension it is "FILE_<time>".
        val extension = FileUtils.getExtensionFromUrl(message.directLink ?: message.fileName ?: "")
        return FileUtils.createFile(
            context,
            "/files",
            "FILE_${TimerHelper.getCurrentTime()}${extension?.takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""}"
        )
    }

    private fun fileNameOnly(name: String?): String? {
        // Keeps only the text after the last '/' and then after the last '\\': "a/b\\c.mp3" gives
        // "c.mp3". Empty, "." and ".." give null, so a bare directory reference is never used as a
        // name.
        val base = name?.substringAfterLast('/')?.substringAfterLast('\\') ?: return null
        return if (base.isEmpty() || base == "." || base == "..") null else base
    }

}
