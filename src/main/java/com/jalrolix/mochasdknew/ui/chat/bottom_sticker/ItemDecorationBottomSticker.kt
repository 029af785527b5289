package com.jalrolix.mochasdknew.ui.chat.bottom_sticker

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The index strip of EmotionExtendView (heightIndex pixels high) is drawn over the top of every
 * page, so the first row of a page (its first spanCount items) is pushed down by heightIndex.
 */
class ItemDecorationBottomSticker(private val spanCount: Int, private val heightIndex: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < spanCount.coerceAtLeast(1)) {
            outRect.top = heightIndex
        }
    }
}
