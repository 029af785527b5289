package com.jalrolix.mochasdknew.ui.media_preview

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.util.Utils

/**
 * The row of dots under ImagePreviewActivity's pager: one dot per media item, the current one
 * drawn bright. The activity sets the count once and moves the index when the page changes.
 */
class IndicatorPreviewAdapter : RecyclerView.Adapter<IndicatorPreviewAdapter.DotViewHolder>() {
    private var countItem = 0
    private var currentIndex = -1

    fun setCountItem(count: Int) {
        countItem = count
        notifyDataSetChanged()
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    fun getCurrentIndex(): Int = currentIndex

    override fun getItemCount(): Int = countItem

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DotViewHolder {
        val size = Utils.dpToPx(6f, parent.context)
        val dot = View(parent.context)
        dot.layoutParams = ViewGroup.MarginLayoutParams(size, size).apply {
            leftMargin = size / 2
            rightMargin = size / 2
        }
        dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        return DotViewHolder(dot)
    }

    override fun onBindViewHolder(holder: DotViewHolder, position: Int) {
        (holder.itemView.background as GradientDrawable).setColor(
            if (position == currentIndex) Color.WHITE else Color.GRAY
        )
    }

    class DotViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
