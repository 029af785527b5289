package com.jalrolix.mochasdknew.ui.chat.bottom_sticker.viewholder

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseViewHolder
import com.jalrolix.mochasdknew.glide.ImageShowManager
import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView
import com.jalrolix.mochasdknew.util.AndroidUtils

/**
 * The page of a sticker collection that is not downloaded yet: its icon and name, and a download
 * line that shows the progress while the collection downloads. A tap on the icon opens the
 * collection's preview; a tap on the download line asks for the download.
 */
class PreviewStickerCollectionViewHolder(
    private val root: FrameLayout,
    private val stickerViewListener: EmotionExtendView.StickerViewListener
) : BaseViewHolder<Any>(root) {

    private val collection: StickerCollection? get() = data as? StickerCollection

    private val imgIcon: AppCompatImageView
    private val tvName: AppCompatTextView
    private val tvDownload: AppCompatTextView
    private val iconSize: Int

    init {
        // ViewPager2 needs its pages to fill it.
        root.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        iconSize = AndroidUtils.convertDpToPx(R.dimen.ms_size_sticker_preview, context)
        imgIcon = AppCompatImageView(context)
        column.addView(imgIcon, LinearLayout.LayoutParams(iconSize, iconSize))
        tvName = AppCompatTextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.ms_chat_func_text))
        }
        column.addView(tvName)
        tvDownload = AppCompatTextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.ms_chat_sticker_download))
        }
        column.addView(tvDownload)
        root.addView(
            column,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        imgIcon.setOnClickListener {
            collection?.let { stickerViewListener.openPreviewCollection(it, adapterPosition, this) }
        }
        tvDownload.setOnClickListener {
            collection?.let { stickerViewListener.downloadStickerCollection(it, adapterPosition, this) }
        }
    }

    /** StickerViewPageAdapter binds its pages through bindAny. */
    override fun bindAny(data: Any?) {
        super.bindAny(data)
        val collection = collection ?: return
        tvName.text = collection.name
        collection.getFullUrlIcon(context)?.let {
            ImageShowManager.loadImageOnline(imgIcon, it, iconSize, iconSize)
        }
        bindTextDownload()
    }

    /** Shows the download progress in percent while it runs, otherwise the download prompt. */
    fun bindTextDownload() {
        val progress = collection?.progressDownload ?: 0
        tvDownload.text = if (progress in 1..99) {
            "$progress%"
        } else {
            getString(R.string.ms_touch_to_download)
        }
    }
}
