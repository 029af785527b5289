package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import com.jalrolix.mochasdknew.R

class RoundedImageView : AspectImageView {
    /**
     * Invalidates so the next onDraw clips with the new radius.
     */
    var radius = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Kept as a field and reset on each draw to avoid allocating a path per frame.
     */
    private val path = Path()
    private var rectF: RectF? = null

    constructor(context: Context) : super(context) {
        radius = 0
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun initValue(typeArray: TypedArray) {
        // Read before the base class handles its attributes; a missing value gives square corners.
        radius = typeArray.getDimensionPixelOffset(R.styleable.MSRoundedImageView_ms_radius, 0)
        super.initValue(typeArray)
    }

    override fun onDraw(canvas: Canvas?) {
        // get all corners of the bitmap. must be done in onDraw() or width and height are not yet measured
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        this.rectF = rectF
        // clear the path by resetting it and add a new "rounded corner rectangle" to it
        path.reset()
        path.addRoundRect(rectF, radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        // clip later drawing to the path we just calculated
        canvas?.clipPath(path)
        // let the ImageView do its drawing
        super.onDraw(canvas)
    }

    /**
     * This assigns through the radius setter, so it invalidates as well.
     */
    fun setRadiusNotUpdate(radius: Int) {
        this.radius = radius
    }

    /** The same as assigning radius, for the callers that use a setter. */
    @JvmName("setRadiusValue")
    fun setRadius(radius: Int) {
        this.radius = radius
    }
}
