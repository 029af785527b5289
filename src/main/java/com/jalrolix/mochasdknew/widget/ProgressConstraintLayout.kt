/*
 * A ConstraintLayout that holds corner radii, a background and a progress colour, and a progress
 * value, and on every layout pass rebuilds a rounded path from its layout bounds and radii.
 * Drawing is left to ConstraintLayout, so a change of progress only requests a redraw.
 * bindProgress sets the value at once or runs an ObjectAnimator, which drives setProgress through
 * the property name "progress".
 */
package com.jalrolix.mochasdknew.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.toPathRound

class ProgressConstraintLayout : ConstraintLayout {

    /**
     * Every constructor sets the stroke width from Utils.dpToPx(1f, context) and builds the same
     * dithered fill paint with that width.
     */
    constructor(context: Context) : super(context) {
        this.paintStockWidth = Utils.dpToPx(1f, this.context)
        this.paintBackground = Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = this@ProgressConstraintLayout.paintStockWidth.toFloat()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.paintStockWidth = Utils.dpToPx(1f, this.context)
        this.paintBackground = Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = this@ProgressConstraintLayout.paintStockWidth.toFloat()
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.paintStockWidth = Utils.dpToPx(1f, this.context)
        this.paintBackground = Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = this@ProgressConstraintLayout.paintStockWidth.toFloat()
        }
    }

    /**
     * Kotlin runs property initializers before a secondary constructor body, so the paint and
     * stroke width set in the constructors replace these defaults instead of being overwritten by
     * them.
     */
    private var paintBackground: Paint? = null
    private val rectFProgress = RectF()

    private var topRight: Int = 0
    private var topLeft: Int = 0
    private var bottomRight: Int = 0
    private var bottomLeft: Int = 0

    private var colorBackground = Color.WHITE
    private var colorProgress = Color.WHITE

    private var progress: Int = 0
    private var animator: ObjectAnimator? = null
    private var paintStockWidth: Int = 0

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)


    }

    private var rectFSize: RectF? = null
    private var pathRounded: Path? = null

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The rect is created once and then reused; its coordinates are the l, t, r, b passed to
        // onLayout, which are relative to the parent.
        if (rectFSize == null) rectFSize = RectF()
        rectFSize?.apply {
            left = l.toFloat()
            top = t.toFloat()
            right = r.toFloat()
            bottom = b.toFloat()
        }

        // toPathRound takes the radii as top-left, top-right, bottom-right, bottom-left, an order
        // unlike the four-argument setRadius. Radii set after a layout reach the path only at the
        // next layout pass, because the setters request none.
        pathRounded =
            rectFSize?.toPathRound(topLeft.toFloat(), topRight.toFloat(), bottomRight.toFloat(), bottomLeft.toFloat())
    }

    fun setRadius(value: Int) {
        this.topLeft = value
        this.topRight = value
        this.bottomLeft = value
        this.bottomRight = value
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setRadius(topLeft: Int, topRight: Int, bottomLeft: Int, bottomRight: Int) {
        this.topLeft = topLeft
        this.topRight = topRight
        this.bottomLeft = bottomLeft
        this.bottomRight = bottomRight
    }

    fun setColor(colorBackground: Int, colorProgress: Int) {
        this.colorBackground = colorBackground
        this.colorProgress = colorProgress
    }

    /**
     * ObjectAnimator finds this setter through the "progress" property name, so renaming it breaks
     * the animation in bindProgress.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun bindProgress(progress: Int, isAnimation: Boolean = true) {
        // A running animation is cancelled first so it cannot go on writing progress; the new one
        // starts from whatever value the old one had reached.
        animator?.cancel()
        if (isAnimation) {
            this.animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress)
            this.animator?.start()

        } else {
            this.progress = progress
            invalidate()
        }
    }
}
