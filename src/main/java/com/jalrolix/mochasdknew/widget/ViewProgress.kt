/*
 * Draws a horizontal percentage bar with configurable corner radii. Each onDraw rebuilds a rounded
 * path from the current size and fills it in a fixed light-gray resource colour, then clips to
 * that path. It then fills the area inset by paintStockWidth in colorBackground and, when progress
 * is positive, a left-aligned rounded bar in colorProgress. Because of the inset, a one-dp gray
 * rim stays visible. setRadius and setColor only store values and do not invalidate, so they show
 * on the next redraw; setProgress and bindProgress trigger one.
 */
package com.jalrolix.mochasdknew.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.content.ContextCompat

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.toPathRound
import com.jalrolix.mochasdknew.util.Utils

class ViewProgress(context: Context) : View(context) {
    private var animator: ObjectAnimator? = null
    private var progress: Int = 0

    /**
     * paint
     */
    private val rectFProgress = RectF()
    private var rectFSize: RectF? = null
    private var pathRounded: Path? = null
    private lateinit var paintBackground: Paint
    /**
     * One dp converted to pixels; used as the border inset and subtracted from the inner corner
     * radii.
     */
    private var paintStockWidth: Int = 0
    private var colorBackground: Int = Color.WHITE
    private var colorProgress: Int = Color.WHITE

    /**
     * radius
     */
    private var topLeft: Int = 0
    private var topRight: Int = 0
    private var bottomLeft: Int = 0
    private var bottomRight: Int = 0

    init {
        paintStockWidth = Utils.dpToPx(1f, context)
        paintBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = paintStockWidth.toFloat()
        }
    }

    fun setRadius(radius: Int) {
        topLeft = radius
        topRight = radius
        bottomLeft = radius
        bottomRight = radius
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
     * ObjectAnimator in bindProgress drives the "progress" property through this setter, so each
     * animation frame redraws.
     */
    fun setProgress(value: Int) {
        progress = value
        invalidate()
    }

    fun bindProgress(progress: Int, animation: Boolean = true) {
        // Cancelling first stops an older animation from writing over the new target.
        animator?.cancel()
        if (animation) {
            // Starts from the current value, so a retarget mid-animation continues from where the
            // bar is drawn.
            animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                start()
            }
        } else {
            this.progress = progress
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (rectFSize == null) {
            rectFSize = RectF()
        }
        rectFSize?.apply {
            left = 0f
            top = 0f
            right = width.toFloat()
            bottom = height.toFloat()
        }

        pathRounded =
            rectFSize?.toPathRound(
                topLeft = topLeft.toFloat(),
                topRight = topRight.toFloat(),
                bottomRight = bottomRight.toFloat(),
                bottomLeft = bottomLeft.toFloat()
            )

        canvas?.let {
            pathRounded?.let { pathRound ->
                rectFProgress.apply {
                    left = 0f
                    top = 0f
                    right = canvas.width.toFloat()
                    bottom = canvas.height.toFloat()
                }
                paintBackground.apply {
                    style = Paint.Style.FILL_AND_STROKE
                    color = ContextCompat.getColor(context, R.color.ms_gray_light)
                }
                canvas.drawPath(pathRound, paintBackground)
                // Clipping keeps the inner fills inside the rounded outline.
                canvas.clipPath(pathRound)
            }
            paintBackground.apply {
                style = Paint.Style.FILL_AND_STROKE
            }
            rectFProgress.apply {
                left = paintStockWidth.toFloat()
                top = paintStockWidth.toFloat()
                right = canvas.width.toFloat() - paintStockWidth
                bottom = canvas.height.toFloat() - paintStockWidth
            }
            paintBackground.color = colorBackground
            canvas.drawRect(rectFProgress, paintBackground)

            // Progress is treated as a percent of canvas width: width 200 px, progress 40 and a 3
            // px inset give right = 80 - 3 = 77. Zero draws no bar, and anything drawn past the
            // outline is clipped.
            if (progress > 0) {
                rectFProgress.apply {
                    paintBackground.color = colorProgress
                    left = paintStockWidth.toFloat()
                    top = paintStockWidth.toFloat()
                    right =
                        (canvas.width.toFloat() * progress / 100) - paintStockWidth
                    bottom = canvas.height.toFloat() - paintStockWidth
                }
                // Inner radii are reduced by the inset so the bar's corners sit inside the outer
                // rounded edge.
                val pathProgress = rectFProgress.toPathRound(
                    topLeft = topLeft.toFloat() - paintStockWidth,
                    topRight = topRight.toFloat() - paintStockWidth,
                    bottomRight = bottomRight.toFloat() - paintStockWidth,
                    bottomLeft = bottomLeft.toFloat() - paintStockWidth
                )
                canvas.drawPath(pathProgress, paintBackground)
            }
        }
    }
}
