package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.model.EmojiModel
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.ItemDecorationBottomSticker
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.adapter.EmojiAdapter
import com.jalrolix.mochasdknew.util.AndroidUtils

/**
 * The emoji page of the sticker panel: a grid of emojis (EmojiAdapter) under the index strip
 * (heightIndex pixels) and a delete key in the bottom corner. A tap on an emoji goes to
 * emojiClick, the delete key to deleteEmojiClick.
 */
class EmojiCollectionViewHolder(
    root: FrameLayout,
    heightIndex: Int,
    stickerViewListener: EmotionExtendView.StickerViewListener
) : BaseViewHolder<Any>(root) {

    private val emojiAdapter = EmojiAdapter(stickerViewListener)

    init {
        // ViewPager2 needs its pages to fill it.
        root.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val recyclerView = RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, SPAN_COUNT)
            addItemDecoration(ItemDecorationBottomSticker(SPAN_COUNT, heightIndex))
            adapter = emojiAdapter
        }
        root.addView(
            recyclerView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        val size = AndroidUtils.convertDpToPx(R.dimen.ms_size_function_icon, context)
        val icDelete = AppCompatImageView(context).apply {
            setImageResource(R.drawable.ms_ic_delete_emoji)
            setOnClickListener { stickerViewListener.deleteEmojiClick() }
        }
        root.addView(
            icDelete,
            FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END)
        )
    }

    /** The page's item is the list of emojis. */
    override fun bindAny(data: Any?) {
        super.bindAny(data)
        emojiAdapter.submitList((data as? List<*>)?.filterIsInstance<EmojiModel>())
    }

    companion object {
        private const val SPAN_COUNT = 8
    }
}
