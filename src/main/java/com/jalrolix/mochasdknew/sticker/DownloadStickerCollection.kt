/*
 * Builds a signed download URL for a sticker collection's zip file and hands the request to the
 * shared DownloadHandler, with this object as the callback. Progress, completion and failure
 * callbacks are passed on to the DownloadStickerListener. Before the listener is told, progress is
 * written into the StickerCollection itself. Each started request is kept in
 * listRequestDownloading so cancelDownload and cancelAll can cancel by request id. Every callback
 * casts its DownloadRequest to StickerDownloadRequest, so this listener should only receive
 * requests it created.
 */
package com.jalrolix.mochasdknew.sticker

import android.content.Context
import com.jalrolix.core.download.DownloadHandler
import com.jalrolix.core.download.DownloadListener
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptData
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper

class DownloadStickerCollection(
    private val context: Context,
    private val accountHandler: ReengAccountHandler,
    private val urlConfigHelper: UrlConfigHelper,
    private val downloadStickerListener: DownloadStickerListener
) : DownloadListener {

    /**
     * Resolved on first use rather than at construction.
     */
    private val downloadHandler: DownloadHandler by lazy {
        DownloadHandler.getInstance()
    }

    /**
     * Stays null until the first download starts, then collects every request started through this
     * object.
     */
    private var listRequestDownloading: MutableList<StickerDownloadRequest>? = null

    init {
        // Connection changes are observed but not acted on
        NetworkStateHelper.getInstance(context).connectedObservable.subscribe { }
    }

    /**
     * Matches on the entity's id, not collectionId; every tracked request for that collection is
     * cancelled, including repeats.
     */
    fun cancelDownload(stickerCollection: StickerCollection) {
        if (listRequestDownloading != null) {
            listRequestDownloading?.forEach {
                if (it.stickerCollection.id == stickerCollection.id) {
                    downloadHandler.cancelDownload(it.id)
                }
            }
        }
    }

    fun downloadStickerCollection(stickerCollection: StickerCollection) {
        // When no zip file can be created, nothing is downloaded and the listener hears nothing.
        val zipFile = FileUtils.createFileZipSticker(context, stickerCollection.collectionId)
        if (zipFile != null) {
            val currentTime = TimerHelper.getCurrentTime()
            // Signs number, collectionId, token and time with the token as key; the same
            // currentTime is also sent as the timestamp parameter.
            val security = EncryptData.encryptDataV2(
                context,
                accountHandler.myNumber + stickerCollection.collectionId + accountHandler.token + currentTime,
                accountHandler.token
            )
            // The number is URL-encoded before it is placed in the query string.
            val msisdn = CoreUtils.encodeUrl(accountHandler.myNumber)
            val urlModifyItem = StringBuilder(UrlConfigHelper.urlDownloadSticker())
                .append("?").append("host=").append(MochaSDKManager.instance.host)
                .append("&").append("msisdn=").append(msisdn)
                .append("&").append("stickerid=").append(stickerCollection.collectionId)
                .append("&").append("modifyItem=").append(stickerCollection.lastUpdate)
                .append("&").append("modifyDate=").append(stickerCollection.lastInfoUpdate)
                .append("&").append("timestamp=").append(currentTime)
                .append("&").append("security=").append(CoreUtils.encodeUrl(security))
                .toString()

            // The request id becomes "sticker_" plus collectionId, so repeated downloads of one
            // collection share an id.
            val request = StickerDownloadRequest(stickerCollection, urlModifyItem, zipFile.path)
            // Created lazily here, which is why every reader null-checks it.
            if (listRequestDownloading == null) listRequestDownloading = mutableListOf()
            listRequestDownloading?.add(request)
            downloadHandler.startDownload(request, this)
        }
    }

    override fun downloadCompleted(request: DownloadRequest) {
        request as StickerDownloadRequest
        // Reports completion only if progress has not already reached 100, so a final progress
        // callback of 100 is not followed by a duplicate report.
        if (request.stickerCollection.progressDownload < 100) {
            request.stickerCollection.progressDownload = 100
            downloadStickerListener.downloadState(request.stickerCollection)
        }
    }

    override fun progressDownloaded(request: DownloadRequest, progress: Int) {
        request as StickerDownloadRequest
        // Mutates the shared entity, so anything holding this StickerCollection sees the new
        // value.
        request.stickerCollection.progressDownload = progress
        downloadStickerListener.downloadState(request.stickerCollection)
    }

    override fun downloadFailure(request: DownloadRequest, e: Exception?) {
        downloadStickerListener.downloadFailure((request as StickerDownloadRequest).stickerCollection, e)
    }

    /**
     * Cancels every request started so far, whether or not it is still running.
     */
    fun cancelAll() {
        if (listRequestDownloading != null)
            listRequestDownloading?.forEach {
                downloadHandler.cancelDownload(it.id)
            }
    }


    /**
     * Both methods have empty defaults, so implementers override only what they need.
     */
    interface DownloadStickerListener {
        fun downloadState(stickerCollection: StickerCollection) {}
        fun downloadFailure(stickerCollection: StickerCollection, e: Exception? = null) {}
    }
}
