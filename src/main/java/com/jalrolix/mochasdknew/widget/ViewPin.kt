/*
 * Draws four circles sized from the screen density, in a row centred across the view. The first
 * ones, up to the count given to setCurrentInputPin, are filled and the rest are outlined.
 * onMeasure asks for exactly the row plus padding, and the parent's measure spec may still
 * override that through resolveSize.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.jalrolix.mochasdknew.R

/**
 * The four dots of a PIN: as many are filled as digits have been typed (setCurrentInputPin).
 */
class ViewPin @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val radius = 8 * density
    private val gap = 24 * density
    private val count = 4
    private var current = 0
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.ms_colorMain)
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = ContextCompat.getColor(context, R.color.ms_colorIconNormal)
    }

    fun setCurrentInputPin(length: Int) {
        // The count is clamped to 0..4, so a length of 6 fills all four dots and a negative length
        // fills none.
        current = length.coerceIn(0, count)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 the radius is 16 px and the gap 48 px, so the row is 4*32 + 3*48 = 272 px
        // wide before padding.
        val w = (count * radius * 2 + (count - 1) * gap).toInt() + paddingLeft + paddingRight
        val h = (radius * 2).toInt() + paddingTop + paddingBottom + 2
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = count * radius * 2 + (count - 1) * gap
        // The first centre is half the spare width plus one radius, which leaves equal space on
        // both sides of the row.
        var cx = (width - total) / 2 + radius
        val cy = height / 2f
        for (i in 0 until count) {
            // The radius is reduced by the stroke width so an outline stays inside its slot, and
            // filled dots use the same smaller radius so both kinds match in size.
            canvas.drawCircle(cx, cy, radius - strokePaint.strokeWidth, if (i < current) fillPaint else strokePaint)
            cx += radius * 2 + gap
        }
    }
}
