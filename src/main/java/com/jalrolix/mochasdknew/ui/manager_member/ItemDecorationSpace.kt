package com.jalrolix.mochasdknew.ui.manager_member

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts `space` pixels between the rows of a vertical list (above every row but the first).
 */
class ItemDecorationSpace(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position > 0) {
            outRect.top = space
        }
    }
}
