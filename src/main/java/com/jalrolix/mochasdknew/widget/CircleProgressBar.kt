/*
 * Draws a circular progress indicator: a full background ring, a progress arc that starts at the
 * top and runs clockwise, and an optional percentage label at the centre. init reads the styled
 * attributes once and builds the paints from them. onMeasure then fits the square drawing
 * rectangle inside the view, and onDraw uses that rectangle, so drawing depends on measurement
 * having run. Progress changes arrive through setProgress or setProgressWithAnimation; both store
 * the value and invalidate the view.
 */
package com.jalrolix.mochasdknew.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.Utils
import kotlin.math.min

class CircleProgressBar : View {

    private var backgroundPaint: Paint? = null
    private var progressPaint: Paint? = null

    /**
     * Divisor for the sweep angle in onDraw; it is also the fallback value when the attribute is
     * absent.
     */
    private var maxProgress = 100
    private var progress = 0
    private var color = 0
    private var colorProgress = 0
    private var colorSecondProgress = 0

    /**
     * Created in init and sized in onMeasure; the ring, the arc and the label are all placed from
     * it.
     */
    private var rectF: RectF? = null

    private var strokeWidth = 0f
    private var secondProgress = 0

    // Percentage
    private var isShowPercentage = false
    private var textColor = 0
    private var textPaint: Paint? = null

    private var objectAnimator: ObjectAnimator? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init(context, attr)
    }

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) {
        init(context, attr)
    }

    /**
     * Receives a null attribute set from the one-argument constructor, so every value then falls
     * back to the defaults given below.
     */
    private fun init(context: Context, attr: AttributeSet?) {
        rectF = RectF()
        val a = context.theme.obtainStyledAttributes(
                attr,
                R.styleable.MSCircleProgressBar,
                0, 0)
        // Recycles the typed array in finally, so it is released even if reading a value throws.
        try {
            //get the sizes, colors and flags specified using the names in attrs.xml
            strokeWidth = a.getDimensionPixelSize(R.styleable.MSCircleProgressBar_ms_strokeWidth, Utils.dpToPx(2f, context)).toFloat()
            progress = a.getInt(R.styleable.MSCircleProgressBar_ms_currentProgress, 0)
            color = a.getInt(R.styleable.MSCircleProgressBar_ms_color, ContextCompat.getColor(context, R.color.ms_backgroundItem))
            colorProgress = a.getColor(R.styleable.MSCircleProgressBar_ms_colorProgress, ContextCompat.getColor(context, R.color.ms_colorMain))
            maxProgress = a.getInt(R.styleable.MSCircleProgressBar_ms_max_progress, 100)
            textColor = a.getColor(R.styleable.MSCircleProgressBar_ms_textColor, Color.WHITE)
            // The label is shown by default; textPaint is created only when this flag is true, and
            // onDraw reads textPaint only under the same flag.
            isShowPercentage = a.getBoolean(R.styleable.MSCircleProgressBar_ms_is_show_percentage, true)
        } finally {
            a.recycle()
        }

        // Set up the background and progress paints
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint!!.apply {
            color = this@CircleProgressBar.color
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
        }

        progressPaint = Paint()
        progressPaint!!.apply {
            color = this@CircleProgressBar.colorProgress
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@CircleProgressBar.strokeWidth
            isAntiAlias = true
        }
        if (isShowPercentage) initTextPaint()
    }

    private fun initTextPaint() {
        textPaint = Paint().apply {
            color = textColor
            style = Paint.Style.FILL
            strokeWidth = this@CircleProgressBar.strokeWidth
        }
    }

    public override fun onDraw(canvas: Canvas) {
        canvas.drawOval(rectF!!, backgroundPaint!!)
        // Gives the sweep in degrees. For example, a progress of 25 out of 100 gives 360 * 25 /
        // 100 = 90, so the arc runs from -90 (the top) round to the right side.
        val angle = 360 * progress / maxProgress.toFloat()
        canvas.drawArc(rectF!!, -90f, angle, false, progressPaint!!)
        if (isShowPercentage) {
            drawText(canvas, progress)
        }
    }

    /**
     * Draw text to the middle of the progress bar.
     */
    private fun drawText(canvas: Canvas, progress: Int) {
        val text = "$progress%"
        // Scales the label with the view, so a width of 300 gives a text size of 100.
        textPaint!!.textSize = width / 3f
        val bounds = Rect()
        textPaint!!.getTextBounds(text, 0, text.length, bounds)
        // Centres the text horizontally, subtracting the bounds' left offset so that side bearing
        // does not shift the text.
        val x = rectF!!.centerX() - bounds.width() / 2 - bounds.left
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred vertically on the circle.
        val y = (rectF!!.centerY() - (textPaint!!.descent() + textPaint!!.ascent()) / 2).toInt()
        canvas.drawText(text, x.toFloat(), y.toFloat(), textPaint!!)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val parentHeight = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)

        // Uses the smaller side so the circle stays round. In a view that is not square, the
        // circle sits at the top-left corner.
        val parentEdge = min(parentWidth, parentHeight)
        setMeasuredDimension(parentWidth, parentHeight)

        // Insets the rectangle by half the stroke so the stroke is not clipped. For a view of 200
        // by 300 with a stroke of 10, the rectangle is 5,5 to 195,195.
        rectF!!.set(0f + strokeWidth / 2, 0f + strokeWidth / 2, parentEdge.toFloat() - strokeWidth / 2, parentEdge.toFloat() - strokeWidth / 2)
    }

    /**
     * The animator set up in setProgressWithAnimation calls this setter on each frame through the
     * "progress" property name, so each step redraws the view.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun setBackgroundPaint(backgroundPaint: Paint?) {
        this.backgroundPaint = backgroundPaint
    }

    fun setProgressPaint(progressPaint: Paint?) {
        this.progressPaint = progressPaint
    }

    fun setMaxProgress(maxProgress: Int) {
        this.maxProgress = maxProgress
    }

    fun setSecondProgress(secondProgress: Int) {
        this.secondProgress = secondProgress
    }

    /**
     * Updates the background paint as well as the field, and then redraws, so the new colour shows
     * at once.
     */
    fun setColor(color: Int) {
        this.color = color
        backgroundPaint?.color = color
        invalidate()
    }

    fun setColorProgress(colorProgress: Int) {
        this.colorProgress = colorProgress
    }

    fun setColorSecondProgress(colorSecondProgress: Int) {
        this.colorSecondProgress = colorSecondProgress
    }

    fun setRectF(rectF: RectF?) {
        this.rectF = rectF
    }

    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
    }

    fun setShowPercentage(showPercentage: Boolean) {
        isShowPercentage = showPercentage
        // Makes sure textPaint exists before onDraw can read it under the flag now set.
        if (textPaint == null) {
            initTextPaint()
        }
        initTextPaint()
    }

    fun setProgressWithAnimation(progress: Int, animate: Boolean = true) {
        // Cancels any running animation first, so that two animators never write progress at the
        // same time.
        objectAnimator?.cancel()
        objectAnimator = null
        if (animate) {
            // Animates from the current progress to the target over 200 ms and slows down towards
            // the end.
            val animation = ObjectAnimator.ofInt(this, "progress", this.progress, progress).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
            }
            animation.start()
            objectAnimator = animation
        } else {
            this.progress = progress
            invalidate()
        }
    }
}
