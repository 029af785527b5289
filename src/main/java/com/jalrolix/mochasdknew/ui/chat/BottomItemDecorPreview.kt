package com.jalrolix.mochasdknew.ui.chat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves heightBottom pixels under the last row of the image picker, so the send button laid over
 * the bottom of the sheet does not cover the last images.
 */
class BottomItemDecorPreview(private val heightBottom: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val itemCount = state.itemCount
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // The last row starts at the last multiple of spanCount.
        val lastRowStart = ((itemCount - 1) / spanCount) * spanCount
        if (position >= lastRowStart) {
            outRect.bottom = heightBottom
        }
    }
}
