/*
 * A ProgressBar that moves to each new progress value over 500 ms with deceleration, writing every
 * animated value into progress through its own update listener.
 */
package com.jalrolix.mochasdknew.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

class SmoothProgressBar : ProgressBar, ValueAnimator.AnimatorUpdateListener {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, set: AttributeSet?) : super(context, set)
    constructor(context: Context?, set: AttributeSet?, value: Int) : super(context, set, value)

    private var valueAnimator: ValueAnimator? = null

    fun setSmoothProgress(value: Int) {
        // The listener is removed before end(), because end() jumps to the old target and reports
        // it; the next animation then starts from the value reached so far.
        if (valueAnimator != null) {
            valueAnimator!!.removeUpdateListener(this)
            valueAnimator!!.end()
        }
        valueAnimator = ValueAnimator.ofInt(progress, value)

        if (valueAnimator != null) {
            valueAnimator!!.interpolator = DecelerateInterpolator()
            val range = Math.abs(value - progress)
            valueAnimator!!.duration = 500
            valueAnimator!!.addUpdateListener(this)
            valueAnimator!!.start()
        }
    }

    fun resetProgress() {
        if (valueAnimator != null)
            valueAnimator!!.end()
        valueAnimator = null
        // Set after end(), which writes the old target into progress first while the listener is
        // still attached.
        progress = 0
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        progress = animation.animatedValue as Int
    }
}
