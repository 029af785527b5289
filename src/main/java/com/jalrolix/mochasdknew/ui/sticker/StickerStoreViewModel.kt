/*
 * Keeps a sticker store screen supplied with sticker collections and their download state through
 * LiveData, passing the actual work to the shared StickerManager. Each public call first makes
 * sure the manager has been obtained, given the application context and joined by the listener,
 * and only then starts its request. Results come back through the listener, which refills
 * mListSticker, switches liveDataLoading and posts each collection's progress on liveDataDownload.
 * Clearing the view model removes the listener from the manager.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.base.BaseAppViewModel
import com.jalrolix.mochasdknew.sticker.StickerManager
import com.jalrolix.mochasdknew.sticker.StickerManagerListener

class StickerStoreViewModel(app: Application) : BaseAppViewModel(app) {

    val liveData: MutableLiveData<List<StickerCollection>> by lazy { MutableLiveData<List<StickerCollection>>() }
    /**
     * This list is reused across loads: it is cleared and refilled in place, and
     * getDownloadSticker posts this same instance to liveData.
     */
    val mListSticker: ArrayList<StickerCollection> by lazy { arrayListOf() }
    val liveDataDownload: MutableLiveData<StickerCollection> by lazy { MutableLiveData<StickerCollection>() }
    val liveDataLoading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    var stickerManager: StickerManager? = null

    fun getDownloadSticker() {
        checkAndInitStickerManager()
        stickerManager?.getCollectionDownloaded {
            // The callback replaces the list's contents, so a null or empty result posts an empty
            // list instead of keeping the previous entries.
            mListSticker.clear()
            if (!it.isNullOrEmpty()) {
                mListSticker.addAll(it)
            }
            liveData.postValue(mListSticker)
        }
    }

    fun getAllStickerCollection() {

        checkAndInitStickerManager()

        // This requests collections in mode 1, and the result arrives later in
        // loadCollectionSuccess rather than here.
        stickerManager?.getCollectionSticker(1)
    }

    fun deleteSticker(stickerCollection: StickerCollection) {
        checkAndInitStickerManager()
        stickerManager!!.deleteCollectionDownloaded(stickerCollection)
    }

    fun downloadSticker(stickerDownload: StickerCollection, isOfficial: Boolean = false) {
        checkAndInitStickerManager()
        stickerManager!!.downloadStickerCollection(stickerDownload, isOfficial)
        // The collection is posted as soon as the download is requested, so observers receive it
        // without waiting for a listener callback.
        liveDataDownload.postValue(stickerDownload)

    }

    override fun onCleared() {
        super.onCleared()
        if (stickerManagerListener != null) {
            stickerManager?.removeListener(stickerManagerListener)
        }
    }

    private fun checkAndInitStickerManager() {
        if (stickerManager == null) {
            stickerManager = StickerManager.getInstance()
            stickerManager?.initContext(app)
        }
        // This runs on every call, not only the first one, so the listener is added again each
        // time a public method is used.
        stickerManager?.addListener(stickerManagerListener)

    }

    private val stickerManagerListener: StickerManagerListener = object : StickerManagerListener {
        override fun contentChange() {
            super.contentChange()
        }

        override fun recentStickerCollectionChange() {
            super.recentStickerCollectionChange()
        }

        override fun loadCollectionState(type: Int, e: Exception?) {
            super.loadCollectionState(type, e)
            // State 0 marks that loading is in progress
            if (type == 0) liveDataLoading.postValue(true) else liveDataLoading.postValue(false)
        }

        override fun loadCollectionSuccess(collectionMode: Int) {
            // Only modes -1 and 1 refresh the store. In that case the list is read from
            // getAllEnableStickerCollection rather than taken from the callback.
            if (collectionMode == -1 || collectionMode == 1) {
                liveDataLoading.postValue(false)
                val list = stickerManager?.getAllEnableStickerCollection()
                if (list != null) {
                    mListSticker.clear()
                    mListSticker.addAll(list)
                    liveData.postValue(list)
                }
            }
        }

        override fun unzipProgress(stickerCollection: StickerCollection, progress: Int) {
            // Only completion is written to the collection. Any other progress value is posted
            // without changing progressDownload.
            if (progress == 100) {
                stickerCollection.progressDownload = 100
            }
            liveDataDownload.postValue(stickerCollection)

        }

        override fun stickerDownloading(stickerCollection: StickerCollection) {
            super.stickerDownloading(stickerCollection)
            liveDataDownload.postValue(stickerCollection)

        }

        override fun deleteStickerCollection(stickerCollection: StickerCollection, success: Boolean) {
            super.deleteStickerCollection(stickerCollection, success)
        }

        override fun downloadStickerSuccess(stickerDownload: StickerCollection) {
            super.downloadStickerSuccess(stickerDownload)
        }

        override fun downloadStickerFail(stickerCollection: StickerCollection) {
            // A value of -1 tells observers that this download failed.
            stickerCollection.progressDownload = -1
            liveDataDownload.postValue(stickerCollection)
        }
    }
}
