/*
 * Backs a preview of one sticker collection. getData loads the collection with id collectionId
 * from StickerManager and publishes it on liveData. downloadSticker and deleteSticker act on that
 * loaded collection, posting to liveDataDownload and liveDataDelete. Callers must set collectionId
 * and call getData first, because both actions return early while stickerCollectionModel is null.
 * The registered listener ignores events for other collections and reports unzip progress and
 * download failure on liveDataDownload until onCleared removes it.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.sticker.StickerManagerListener

class StickerPreviewViewModel(app: Application) : BaseAppViewModel(app) {

    /**
     * Stays null until checkAndInitStickerManager first runs.
     */
    var stickerManager: StickerManager? = null
    var liveData = MutableLiveData<StickerCollection>()
    /**
     * Set by the getData callback and by a finished unzip. Download and delete both work on this
     * object.
     */
    var stickerCollectionModel: StickerCollection? = null
    /**
     * The collection getData loads, and the only id whose manager events reach liveDataDownload.
     * It is 0 until the caller sets it.
     */
    var collectionId: Long = 0L
    var title: String = ""

    val liveDataDownload by lazy {
        MutableLiveData<StickerCollection>()
    }

    val liveDataDelete by lazy {
        MutableLiveData<StickerCollection>()
    }

    private val stickerManagerListener = object : StickerManagerListener {
        override fun recentStickerCollectionChange() {
            super.recentStickerCollectionChange()
        }

        override fun stickerDownloading(stickerCollection: StickerCollection) {
            super.stickerDownloading(stickerCollection)
        }

        override fun contentChange() {
            super.contentChange()
        }

        override fun loadCollectionSuccess(collectionType: Int) {
        }

        override fun loadCollectionState(state: Int, data: Exception?) {
            super.loadCollectionState(state, data)
        }

        override fun unzipProgress(stickerCollection: StickerCollection, progress: Int) {
            // The shared manager reports every collection: only this screen's one counts.
            if (stickerCollection.collectionId != collectionId) return
            // Unzip finished: keep the collection and mark it fully downloaded
            if (progress == 100) {
                stickerCollectionModel = stickerCollection
                stickerCollectionModel?.progressDownload = 100
            }
            // Below 100 this reposts the held model without the new progress value. For example,
            // progress 40 posts the same object again, with its progressDownload unchanged.
            liveDataDownload.postValue(stickerCollectionModel)
        }

        override fun downloadStickerFail(stickerCollection: StickerCollection) {
            if (stickerCollection.collectionId != collectionId) return
            // The -1 is written on the event's object, not on stickerCollectionModel, and that
            // object is what observers receive.
            stickerCollection.progressDownload = -1
            liveDataDownload.postValue(stickerCollection)
        }

        override fun deleteStickerCollection(
            stickerCollection: StickerCollection,
            isOnline: Boolean
        ) {
            super.deleteStickerCollection(stickerCollection, isOnline)
        }

        override fun downloadStickerSuccess(stickerCollection: StickerCollection) {
            super.downloadStickerSuccess(stickerCollection)
        }
    }

    fun getData() {
        checkAndInitStickerManager()
        // The callback always overwrites stickerCollectionModel but posts only a non-null result.
        // A null result therefore also makes download and delete return early.
        stickerManager?.getStickerCollectionById(collectionId) {
            stickerCollectionModel = it
            if (stickerCollectionModel != null) {
                liveData.postValue(it)
            }
        }
    }

    fun downloadSticker() {
        if (stickerCollectionModel == null) return
        checkAndInitStickerManager()
        // The current collection is posted before the download starts; later unzip and failure
        // events arrive on the same LiveData.
        liveDataDownload.postValue(stickerCollectionModel)
        stickerManager?.downloadStickerCollection(
            stickerCollectionModel!!,
            stickerCollectionModel!!.isUpdateCollection

        )
    }

    fun deleteSticker() {
        if (stickerCollectionModel == null) return
        checkAndInitStickerManager()
        // downloaded is reset on the held object before it goes to the manager, and liveDataDelete
        // then delivers that same updated object.
        stickerCollectionModel?.downloaded = 0
        stickerManager?.deleteCollectionDownloaded(stickerCollectionModel!!)
        liveDataDelete.postValue(stickerCollectionModel)
    }

    override fun onCleared() {
        // Removing the listener stops the manager from posting into this model's LiveData after it
        // is cleared.
        stickerManager?.removeListener(stickerManagerListener)
        super.onCleared()
    }

    /**
     * getInstance and initContext run only while stickerManager is null, but addListener runs on
     * each call. As a result, every getData, download or delete registers the same listener object
     * again.
     */
    private fun checkAndInitStickerManager() {
        if (stickerManager == null) {
            stickerManager = StickerManager.getInstance()
            stickerManager!!.initContext(app)
        }
        stickerManager?.addListener(stickerManagerListener)
    }

}
