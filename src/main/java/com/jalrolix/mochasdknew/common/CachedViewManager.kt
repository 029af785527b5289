package com.jalrolix.mochasdknew.common

import android.util.LruCache
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CachedViewManager {

    /**
     * Dung LruCache de giu cac view cua message
     * Text messages chiem 15 doi tuong, image message chi can de 5 image
     */
    companion object {

        /**
         * Used as the LruCache max size; with the default sizeOf each entry counts as 1, so this
         * limits entries, not bytes.
         */
        private const val MESSAGE_VIEW_CACHE_SIZE = 5 * 1024 * 1024

        const val MAX_ITEM_TEXT = 15

        const val MAX_ITEM_IMAGE = 5

        private var instance: CachedViewManager? = null

        /**
         * Creates the single instance on the first call, locking only while it is still null.
         */
        fun getInstance(): CachedViewManager {
            return instance ?: synchronized(this) {
                instance ?: CachedViewManager().also {
                    instance = it
                }
            }
        }
    }

    private val messageViewCacheSize by lazy {
        LruCache<Int, RecyclerView.ViewHolder>(MESSAGE_VIEW_CACHE_SIZE)
    }

    fun onLowMemory() {
    }

    fun pushView(position: Int, view: View) {
    }
}
