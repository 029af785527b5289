/*
 * Adapts StickerCollection items into StickerStoreViewHolder rows. Each holder is built with the
 * adapter's current typeTab and listener, so both should be set before rows are created.
 */
package com.jalrolix.mochasdknew.ui.sticker

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.StickerStoreViewHolder

class StickerStoreAdapter : BaseAdapter<StickerCollection,
        StickerStoreViewHolder>() {

    var listener: OnClickStateSticker? = null
    /**
     * Stays -1 until set. Its value is copied into each holder at creation, so a later change
     * affects only holders created afterwards.
     */
    var typeTab: Int = -1

    interface OnClickStateSticker {
        /**
         * isUpdate defaults to false, so callers pass it only when the download is an update.
         */
        fun onClickDownloadSticker(stickerCollection: StickerCollection, isUpdate: Boolean = false)
        fun onClickItemSticker(stickerCollection: StickerCollection)
        fun onClickDeleteSticker(stickerCollection: StickerCollection)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            StickerStoreViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.ms_item_sticker_store, parent,
                        false)
        return StickerStoreViewHolder(view, typeTab, listener)
    }

}
