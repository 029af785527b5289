package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapter
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.util.AndroidUtils

/**
 * One page of the sticker panel: the stickers of a downloaded collection (or of the recent
 * collection, id -2) in the grid that StickerViewPageAdapter set up on recyclerView. A tap sends
 * the sticker through clickSticker.
 */
class StickerCollectionPageViewHolder(
    private val recyclerView: RecyclerView,
    private val stickerViewListener: EmotionExtendView.StickerViewListener
) : BaseViewHolder<StickerCollection?>(recyclerView) {

    private val stickerAdapter = StickerItemAdapter()

    init {
        recyclerView.adapter = stickerAdapter
    }

    /** StickerViewPageAdapter binds its pages through bindAny. */
    override fun bindAny(data: Any?) {
        super.bindAny(data as? StickerCollection)
        bindObject(this.data)
    }

    override fun bindObject(data: StickerCollection?) {
        super.bindObject(data)
        // The adapter shares the collection's list, so moves and inserts made on it by
        // EmotionExtendView.addStickerToRecent show through notifyItemMove / notifyItemInsert.
        @Suppress("UNCHECKED_CAST")
        stickerAdapter.items = data?.stickers?.let { it as? ArrayList<Sticker> ?: ArrayList(it) }
        stickerAdapter.notifyDataSetChanged()
    }

    fun notifyItemMove(fromPosition: Int, toPosition: Int) {
        syncItems()
        stickerAdapter.notifyItemMoved(fromPosition, toPosition)
        recyclerView.scrollToPosition(0)
    }

    fun notifyItemInsert(position: Int) {
        syncItems()
        stickerAdapter.notifyItemInserted(position)
        recyclerView.scrollToPosition(0)
    }

    /** Picks up the collection's list again when it is not the same object as the adapter's. */
    private fun syncItems() {
        val stickers = data?.stickers ?: return
        if (stickerAdapter.items !== stickers) {
            stickerAdapter.items = ArrayList(stickers)
        }
    }

    private inner class StickerItemAdapter : BaseAdapter<Sticker, StickerItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerItemViewHolder {
            val size = AndroidUtils.convertDpToPx(R.dimen.ms_size_sticker_preview, parent.context)
            val imageView = AppCompatImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                val padding = size / 10
                setPadding(padding, padding, padding, padding)
            }
            val holder = StickerItemViewHolder(imageView, size)
            imageView.setOnClickListener {
                val position = holder.adapterPosition
                getItem(position)?.let {
                    stickerViewListener.clickSticker(it, position, this@StickerCollectionPageViewHolder)
                }
            }
            return holder
        }
    }

    private class StickerItemViewHolder(private val imageView: AppCompatImageView, private val size: Int) :
        BaseViewHolder<Sticker>(imageView) {
        override fun bindObject(data: Sticker) {
            super.bindObject(data)
            ImageShowManager.showStickerLocal(imageView, data, size)
        }
    }
}
