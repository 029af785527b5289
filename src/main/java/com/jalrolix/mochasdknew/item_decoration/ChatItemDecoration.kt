package com.jalrolix.mochasdknew.item_decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils

/**
 * Keeps the message list off the edges: space above the first row (the oldest message or the
 * load-more row) and below the last row, so the newest message does not touch the input bar.
 * The spacing between messages is set by the message rows themselves.
 */
class ChatItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val edgeSpace = AndroidUtils.convertDpToPx(R.dimen.ms_margin_between_message, context) * 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val count = parent.adapter?.itemCount ?: 0
        outRect.top = if (position == 0) edgeSpace else 0
        outRect.bottom = if (position == count - 1) edgeSpace else 0
    }
}
