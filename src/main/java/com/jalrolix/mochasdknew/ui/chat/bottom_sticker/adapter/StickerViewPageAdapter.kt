/*
 * Supplies the pages of the bottom sticker panel and picks a page kind from each item: a list
 * becomes the emoji page, a sticker collection that is not downloaded (other than id -2) becomes a
 * preview page, and anything else becomes a sticker grid page. Grid pages and the collection list
 * page share one lazily built recycled view pool, so sticker views can move between pages. Grid
 * pages report vertical scrolling through onScrollListener. The list page holder is kept in
 * listCollectionPageViewHolder when it is created.
 */
package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseAdapterMultipleType
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.ItemDecorationBottomSticker
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.EmojiCollectionViewHolder
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.ListStickerCollectionPageViewHolder
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.PreviewStickerCollectionViewHolder
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder.StickerCollectionPageViewHolder
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.widget.CustomGridLayoutManager

class StickerViewPageAdapter(
    val heightIndex: Int,
    var stickerViewListener: EmotionExtendView.StickerViewListener,
    var onScrollListener: ((Int, Int, Int) -> Unit)
) : BaseAdapterMultipleType<BaseViewHolder<Any>>() {
    /**
     * Stays null until a list-collection page holder is created, then holds the most recent one;
     * only this adapter can set it.
     */
    var listCollectionPageViewHolder: ListStickerCollectionPageViewHolder? = null
        private set

    /**
     * Every grid and list page RecyclerView gets this same pool. Inner view type 3, the value of
     * STICKER_TYPE, keeps up to 10 spare views instead of the pool's default of 5.
     */
    private val recyclerViewPoolAll: RecyclerView.RecycledViewPool by lazy {
        RecyclerView.RecycledViewPool().apply {
            this.setMaxRecycledViews(3, 10)
        }
    }

    /**
     * A null items list or a missing item falls through to STICKER_COLLECTION_PAGE. For example, a
     * collection with downloaded 0 and id 5 gives PREVIEW_STICKER, while the same collection with
     * id -2 gives a normal grid page.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items?.get(position)
        if (item is ArrayList<*>)
            return EMOJI_PAGE
        if (item is StickerCollection) {
            // collections not yet downloaded are shown as a preview, except id -2
            if (item.downloaded <= 0 && item.id != -2L) {
                return PREVIEW_STICKER
            }
        }
        return STICKER_COLLECTION_PAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Any> {
        return when (viewType) {
            EMOJI_PAGE -> {
                // The emoji page is hosted in a new FrameLayout and receives heightIndex so it can
                // size itself for the panel.
                val parentView = FrameLayout(parent.context)
                EmojiCollectionViewHolder(
                    parentView,
                    heightIndex,
                    stickerViewListener
                ) as BaseViewHolder<Any>
            }
            LIST_COLLECTION_PAGE -> {
                val recyclerView = RecyclerView(parent.context)
                recyclerView.setRecycledViewPool(recyclerViewPoolAll)
                // One column, matching the single-column list this page shows.
                recyclerView.addItemDecoration(ItemDecorationBottomSticker(1, heightIndex))
                ListStickerCollectionPageViewHolder(
                    recyclerView,
                    recyclerViewPoolAll,
                    stickerViewListener,
                    onScrollListener
                ).also { listCollectionPageViewHolder = it }
            }
            PREVIEW_STICKER -> {
                val parentView = FrameLayout(parent.context)
                PreviewStickerCollectionViewHolder(parentView, stickerViewListener)
            }
            else -> {
                val recyclerView = RecyclerView(parent.context)
                recyclerView.setRecycledViewPool(recyclerViewPoolAll)

                // Matching the parent makes each grid page fill the whole pager page.
                recyclerView.layoutParams =
                    RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                val sizeItem = AndroidUtils.convertDpToPx(
                    R.dimen.ms_size_sticker_preview,
                    recyclerView.context
                )
                // Usable width divided by the preview size. For example, width 1080 with
                // paddingRowVertical 16 leaves 1048, and with a size of 100 that truncates to 10
                // columns.
                val spanCount =
                    (PhoneSizeHolder.widthPixels - (DimensionValue.paddingRowVertical * 2)) / sizeItem
                recyclerView.layoutManager = CustomGridLayoutManager(
                    recyclerView.context,
                    spanCount,
                    RecyclerView.VERTICAL,
                    false
                )

                // The decoration gets the same span count, so its spacing lines up with the grid
                // columns.
                recyclerView.addItemDecoration(ItemDecorationBottomSticker(spanCount, heightIndex))
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Only dy is forwarded. It goes in the middle slot, with -1 in the first
                        // slot and 0 in the third.
                        onScrollListener.invoke(-1, dy, 0)
                    }
                })
                StickerCollectionPageViewHolder(recyclerView, stickerViewListener) as BaseViewHolder<Any>
            }
        }
    }

    companion object {
        const val STICKER_COLLECTION_PAGE = 0
        const val EMOJI_PAGE = 1
        const val LIST_COLLECTION_PAGE = 2
        const val STICKER_TYPE = 3
        const val PREVIEW_STICKER = 4
    }
}
