package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text button on a filled rounded rectangle; the fill colour and the corner radius (px) are set
 * in code. Until a corner is set, the radius is half the height, which gives a pill.
 */
class RoundedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val shape = GradientDrawable().apply { setColor(0) }
    private var corner: Int = -1

    init {
        background = shape
    }

    fun setCorner(radius: Int) {
        corner = radius
        shape.cornerRadius = radius.toFloat()
        invalidate()
    }

    fun setBgColor(@ColorInt color: Int) {
        shape.setColor(color)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (corner < 0) shape.cornerRadius = h / 2f
    }
}
