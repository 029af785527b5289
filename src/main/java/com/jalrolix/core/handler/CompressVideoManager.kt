/*
 * Runs video compressions on a background IO scope and keeps a processing notification refreshed
 * while each one runs. startCompress picks a destination file, registers the holder in
 * mapConverting by packetId and launches the compression. VideoCompress reports back through this
 * class's listener methods. onSuccess and onFail remove the job, stop the main-thread refresh
 * loop, hide the notification and tell the registered CompressCallback. cancel removes a job and
 * sets its cancel flag, so later callbacks for it change nothing.
 */
package com.jalrolix.core.handler

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.jalrolix.core.utils.CompressVideoHolder
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.mochasdknew.notificaiton.SDKNotificationManager
import com.vincent.videocompressor.VideoCompress
import java.io.File
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

class CompressVideoManager(private val context: Context) : VideoCompress.CompressListener<CompressVideoHolder> {

    companion object {
        const val COMPRESS_VIDEO_WHAT = 1

        @Volatile
        var INSTANCE: CompressVideoManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * only the first caller's context is kept.
         */
        fun getInstance(context: Context): CompressVideoManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: CompressVideoManager(context).also {
                    INSTANCE = it
                }
            }
    }

    interface CompressCallback {
        fun onCompressSuccess(message: com.jalrolix.database.entity.Message)
        fun onCompressFailure(message: com.jalrolix.database.entity.Message)
    }

    /**
     * Only one callback is held, and setting a new one replaces it for every job.
     */
    private var compressCallback: CompressCallback? = null
    /**
     * SupervisorJob stops one failed compression from cancelling the others in this scope.
     */
    private val compressScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each message shows the notification again and then, unless the holder is stopped, posts
     * itself again after 1000 ms. This refreshes the notification once a second until isStop is
     * set or the message is removed.
     */
    private val handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val compressVideoInformation = msg.obj as CompressVideoHolder
                SDKNotificationManager.getInstance(context).showProcessingVideo(
                    compressVideoInformation.message,
                    compressVideoInformation.conversation
                )
                if (!compressVideoInformation.isStop) {
                    val nextMsg = Message()
                    nextMsg.what = COMPRESS_VIDEO_WHAT
                    nextMsg.obj = compressVideoInformation
                    this.sendMessageDelayed(nextMsg, 1000)
                }
            }
        }
    }

    /**
     * Running jobs keyed by message packetId. It is synchronized because both the IO coroutines
     * and callers such as cancel change it.
     */
    private val mapConverting: MutableMap<String, CompressVideoHolder> by lazy {
        Collections.synchronizedMap(HashMap())
    }

    fun getCompressCallback(): CompressCallback? {
        return compressCallback
    }

    fun setCompressCallback(compressCallback: CompressCallback?) {
        this.compressCallback = compressCallback
    }

    fun startCompress(compressVideoHolder: CompressVideoHolder) {
        // The output keeps the source's extension and falls back to mp4 when filePath or the
        // lookup result is null. For example, a lookup result of mov with packetId abc gives
        // abc.mov.
        val exEnd =
            compressVideoHolder.message.filePath?.let {
                FileUtils.getExtensionFromUrl(
                    it
                )
            } ?: "mp4"
        val desFile =
            FileUtils.createFileVideo(context, "${compressVideoHolder.message.packetId}.${exEnd}")

        // If no destination file could be created, nothing is registered or launched and no
        // callback fires.
        desFile?.let {
            compressVideoHolder.videoCompressInformation.desPath = it.absolutePath
            mapConverting[compressVideoHolder.message.packetId] = compressVideoHolder


            // Runs only when the coroutine throws. With the 100000000-byte threshold, a
            // 40000000-byte source finishes as a success using sourcePath, while a 150000000-byte
            // source goes to onFail.
            val exceptionHandler = object: CoroutineExceptionHandler,
            AbstractCoroutineContextElement(CoroutineExceptionHandler){
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    Timber.e(exception.message)
                    // a small enough source is sent as it is when compression crashes
                    if (File(compressVideoHolder.videoCompressInformation.sourcePath).length() < 100000000L) {
                        mapConverting.remove(compressVideoHolder.message.packetId)
                        compressVideoHolder.message.progress = 0
                        compressVideoHolder.message.filePath =
                            compressVideoHolder.videoCompressInformation.sourcePath
                        handler.removeMessages(COMPRESS_VIDEO_WHAT, compressVideoHolder)
                        compressVideoHolder.isStop = true
                        SDKNotificationManager.getInstance(this@CompressVideoManager.context)
                            .hideProcessingVideo(compressVideoHolder.message)
                        compressCallback?.onCompressSuccess(compressVideoHolder.message)
                    } else {
                        onFail(compressVideoHolder)
                    }
                }
            }

            compressScope.launch (exceptionHandler){
                onStart(compressVideoHolder)
                // Any result other than true counts as failure.
                if (VideoCompress.compressVideo(compressVideoHolder, this@CompressVideoManager) == true)
                    onSuccess(compressVideoHolder)
                else
                    onFail(compressVideoHolder)
            }
        }
    }

    fun cancel(id: String) {
        // The entry is removed first, so a repeated cancel for the same id finds nothing and does
        // nothing.
        mapConverting.remove(id)?.run {
            // The compression is not stopped here. The flag makes later onSuccess, onFail and
            // onProgress calls for this holder do nothing.
            this.videoCompressInformation.isCancel = true
            this.isStop = true
            handler.removeMessages(COMPRESS_VIDEO_WHAT, this)
            SDKNotificationManager.getInstance(context).hideProcessingVideo(this.message)
        }
    }

    /**
     * Called from the IO coroutine. The Handler runs the refresh loop on the main thread.
     */
    override fun onStart(compressVideoHolder: CompressVideoHolder) {
        val msg = Message()
        msg.what = COMPRESS_VIDEO_WHAT
        msg.obj = compressVideoHolder
        handler.sendMessage(msg)

        SDKNotificationManager.getInstance(context)
            .showProcessingVideo(compressVideoHolder.message, compressVideoHolder.conversation)
    }

    override fun onSuccess(compressVideoHolder: CompressVideoHolder) {
        Timber.d("compress video success")
        if (!compressVideoHolder.videoCompressInformation.isCancel) {
            mapConverting.remove(compressVideoHolder.message.packetId)
            compressVideoHolder.message.progress = 0
            // The message now points at the compressed output, and its progress is reset to 0.
            compressVideoHolder.message.filePath =
                compressVideoHolder.videoCompressInformation.desPath
            // Passing the holder removes only this job's pending refresh. isStop keeps a refresh
            // that is already running from posting again.
            handler.removeMessages(COMPRESS_VIDEO_WHAT, compressVideoHolder)
            compressVideoHolder.isStop = true
            SDKNotificationManager.getInstance(context)
                .hideProcessingVideo(compressVideoHolder.message)
            compressCallback?.onCompressSuccess(compressVideoHolder.message)
        }
    }

    override fun onFail(compressVideoHolder: CompressVideoHolder) {
        if (!compressVideoHolder.videoCompressInformation.isCancel) {
            mapConverting.remove(compressVideoHolder.message.packetId)
            Timber.d("compress failure")
            handler.removeMessages(COMPRESS_VIDEO_WHAT, compressVideoHolder)
            compressVideoHolder.isStop = true
            SDKNotificationManager.getInstance(context)
                .hideProcessingVideo(compressVideoHolder.message)
            compressCallback?.onCompressFailure(compressVideoHolder.message)
        }
    }

    override fun onProgress(compressVideoHolder: CompressVideoHolder, percent: Float) {
        Timber.d("video compress progress: $percent")
        if (!compressVideoHolder.videoCompressInformation.isCancel) {
            // The fraction is dropped, so 47.9 becomes 47.
            compressVideoHolder.message.progress = percent.toInt()
        }
    }

    /**
     * A CoroutineContext that acts as empty. fold returns the initial value, get finds nothing,
     * plus returns the other context and minusKey returns itself, so none of these expose
     * videoHolder.
     */
    inner class CompressContext(val videoHolder: CompressVideoHolder) : CoroutineContext {
        private fun readResolve(): Any = EmptyCoroutineContext

        override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

        override fun hashCode(): Int = 0

        override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

        override fun plus(context: CoroutineContext): CoroutineContext = context

        override fun toString(): String = "EmptyCoroutineContext"

    }
}
