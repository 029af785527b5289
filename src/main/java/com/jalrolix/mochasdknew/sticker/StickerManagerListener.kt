/*
 * Callbacks for sticker events; all have empty defaults except unzipProgress and
 * loadCollectionSuccess, which every implementer must provide.
 */
package com.jalrolix.mochasdknew.sticker

import com.jalrolix.database.entity.StickerCollection

interface StickerManagerListener {
    fun contentChange() {}
    fun stickerDownloading(stickerCollection: StickerCollection) {}
    fun unzipProgress(stickerCollection: StickerCollection, progress: Int)
    fun downloadStickerSuccess(stickerCollection: StickerCollection) {}
    fun downloadStickerFail(stickerCollection: StickerCollection) {}
    fun recentStickerCollectionChange() {}
    fun loadCollectionSuccess(count: Int)
    /**
     * e defaults to null, so a state can be reported without an exception.
     */
    fun loadCollectionState(state: Int, e: Exception? = null) {}
    fun deleteStickerCollection(stickerCollection: StickerCollection, deleteFile: Boolean = false) {}
}
