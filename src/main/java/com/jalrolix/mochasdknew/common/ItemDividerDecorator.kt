package com.jalrolix.mochasdknew.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.Utils

/**
 * A thin line under every menu row but the last one.
 */
class ItemDividerDecorator(context: Context) : RecyclerView.ItemDecoration() {
    private val height = Utils.dpToPx(1f, context).coerceAtLeast(1)
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.ms_color_divider)
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(0, 0, 0, if (position in 0 until last) height else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position !in 0 until last) continue
            val top = child.bottom.toFloat() + child.translationY
            c.drawRect(
                parent.paddingLeft.toFloat(), top,
                (parent.width - parent.paddingRight).toFloat(), top + height, paint
            )
        }
    }
}
