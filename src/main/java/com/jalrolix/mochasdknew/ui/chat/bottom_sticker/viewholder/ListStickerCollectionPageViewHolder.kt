/*
 * Flattens several sticker collections into two position-aligned lists: stickers for the grid and
 * collectionIndexes for the collection of each sticker. The adapter reads stickers, and the scroll
 * listener looks up the first visible position in collectionIndexes to find which collection is at
 * the top. bindAny rebuilds both lists together, so they always have the same length.
 */
package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.util.AndroidUtils

/**
 * A page that shows the stickers of several collections one after the other in one scrolling
 * grid. currentIndex is the index (in the page's list) of the collection at the top of the grid;
 * when it changes, onScrollListener gets (old index, new index, 1), which EmotionExtendView uses
 * to move the highlight of its index strip.
 */
class ListStickerCollectionPageViewHolder(
    private val recyclerView: RecyclerView,
    recycledViewPool: RecyclerView.RecycledViewPool,
    private val stickerViewListener: EmotionExtendView.StickerViewListener,
    private val onScrollListener: (Int, Int, Int) -> Unit
) : BaseViewHolder<Any>(recyclerView) {

    /**
     * Only changed by the scroll listener and by bindAny, which resets it to 0.
     */
    var currentIndex = 0
        private set

    /** Every sticker of the page, and for each the index of its collection. */
    private val stickers = ArrayList<Sticker>()
    /**
     * Example: collections with 3, 0 and 2 stickers give [0,0,0,2,2], so collection 1 can never
     * become current.
     */
    private val collectionIndexes = ArrayList<Int>()
    private val stickerAdapter = StickerAdapter()

    init {
        recyclerView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The pool is passed in, so sticker views can be reused across pages.
        recyclerView.setRecycledViewPool(recycledViewPool)
        // An existing layout manager is kept. If it is not a GridLayoutManager, the cast below
        // yields NO_POSITION and the callback never fires.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, SPAN_COUNT)
        }
        recyclerView.adapter = stickerAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val first = (recyclerView.layoutManager as? GridLayoutManager)
                    ?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
                // Skips when nothing is visible or the grid shows more items than the lists hold.
                if (first == RecyclerView.NO_POSITION || first >= collectionIndexes.size) return
                val index = collectionIndexes[first]
                // Fires only on an actual change of collection, not on every scroll step.
                if (index != currentIndex) {
                    val old = currentIndex
                    currentIndex = index
                    // The third argument is always 1 here.
                    onScrollListener.invoke(old, index, 1)
                }
            }
        })
    }

    /** The page's item is the list of collections to show. */
    override fun bindAny(data: Any?) {
        super.bindAny(data)
        // Both lists are cleared together to keep them aligned.
        stickers.clear()
        collectionIndexes.clear()
        (data as? List<*>)?.filterIsInstance<StickerCollection>()?.forEachIndexed { index, collection ->
            collection.stickers?.forEach {
                stickers.add(it)
                collectionIndexes.add(index)
            }
        }
        // Reset without invoking onScrollListener.
        currentIndex = 0
        // The whole list is replaced, so a full refresh is used.
        stickerAdapter.notifyDataSetChanged()
    }

    private inner class StickerAdapter : RecyclerView.Adapter<StickerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            val size = AndroidUtils.convertDpToPx(R.dimen.ms_size_sticker_preview, parent.context)
            val imageView = AppCompatImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
            }
            val holder = StickerViewHolder(imageView, size)
            imageView.setOnClickListener {
                // Read at click time. NO_POSITION (-1) fails the indices check, so a click during
                // a rebind is dropped.
                val position = holder.adapterPosition
                if (position in stickers.indices) {
                    // The position passed is in the flattened list, not within the sticker's own
                    // collection.
                    stickerViewListener.clickSticker(stickers[position], position, this@ListStickerCollectionPageViewHolder)
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            ImageShowManager.showStickerLocal(holder.imageView, stickers[position], holder.size)
        }

        override fun getItemCount(): Int = stickers.size
    }

    private class StickerViewHolder(val imageView: AppCompatImageView, val size: Int) :
        RecyclerView.ViewHolder(imageView)

    companion object {
        /**
         * With 4 columns, the sticker at flat position 5 sits in the second row.
         */
        private const val SPAN_COUNT = 4
    }
}
