/*
 * Image view that measures normally and then replaces one side with a size derived from the other
 * side and a ratio. The ratio and the side that stays fixed come from the view's styled
 * attributes.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.jalrolix.mochasdknew.R

open class AspectImageView : AppCompatImageView {

    /**
     * Set to -1 by the code-only constructor, and to 0 by the attribute constructors when no
     * attribute is given; any value of 0 or less keeps the normal measurement.
     */
    var ratio: Float = -1f
    var radioType = RadioType.WIDTH

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MSRoundedImageView, 0, 0)
        initValue(array)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MSRoundedImageView, defStyleAttr, 0)
        initValue(array)
    }

    /**
     * Recycles the array before it returns, so an override must read its own attributes first or
     * call this last.
     */
    open fun initValue(typeArray: TypedArray) {
        ratio = typeArray.getFloat(R.styleable.MSRoundedImageView_ms_ratio, 0f)
        // The attribute's integer is used as an enum position: 0 means WIDTH and 1 means HEIGHT.
        radioType = RadioType.values()[typeArray.getInt(R.styleable.MSRoundedImageView_ms_ratio_type, 0)]
        typeArray.recycle()
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratio > 0) {
            if (radioType == RadioType.WIDTH)
                // With WIDTH the width stays fixed, so a width of 300 and a ratio of 1.5 give a
                // height of 200. With HEIGHT, a height of 200 and a ratio of 1.5 give a width of
                // 300.
                setMeasuredDimension(measuredWidth, (measuredWidth / ratio).toInt())
            else
                setMeasuredDimension((measuredHeight * ratio).toInt(), measuredHeight)
        }
    }

    enum class RadioType {
        WIDTH, HEIGHT
    }
}
