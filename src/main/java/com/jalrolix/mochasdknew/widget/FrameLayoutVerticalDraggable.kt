/*
 * A FrameLayout that follows one finger vertically, then either dismisses or springs back when the
 * finger lifts. On touch down it records the offset between the view's position and the screen
 * touch point. Each move sets y to the finger's screen y plus that offset and reports progress to
 * slideListener. Past 20 px of vertical travel, drag mode starts and the parent stops
 * intercepting. On release in drag mode, |y| over 150 triggers onDismiss, while |y| under 150
 * animates back to 0.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import com.jalrolix.mochasdknew.listener.SlideListener

import timber.log.Timber

import kotlin.math.abs

class FrameLayoutVerticalDraggable : FrameLayout {
    /**
     * Offsets from the screen touch point to the view's position, so the grabbed point stays under
     * the finger.
     */
    private var dx: Float = 0F
    private var dy: Float = 0F
    private var originY: Float = 0F
    private var startX: Float = 0F
    private var startY: Float = 0F
    private var isDragMode: Boolean = false
    var isDraggable: Boolean = true
    var slideListener: SlideListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        originY = y
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (event.pointerCount == 1) {
                    dx = x - event.rawX
                    // Example: view y = 100 and rawY = 400 give dy = -300, so a later rawY of 450
                    // places the view at y = 150.
                    dy = y - event.rawY
                    // View-local start point, compared against later moves for the 20 px drag
                    // threshold.
                    startX = event.x
                    startY = event.y
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    val moveY = event.rawY + dy
                    val moveX = event.rawX + dx
                    Timber.d("offset X = ${startX - event.x}")
                    Timber.d("offset Y = ${startY - event.y}")
                    Timber.d("moventY = $moveY")
                    Timber.d("event x = ${event.x}")
                    Timber.d("event y = ${event.y}")

                    // consider as drag mode if user move 20 px vertically
                    if (abs(startY - event.y) > 20f) {
                        // disable intercept touch to parent
                        parent.requestDisallowInterceptTouchEvent(true)
                        isDragMode = true
                    }

                    // A zero-duration animation sets y at once; the update listener reports |y| as
                    // slide progress.
                    animate()
                        .y(moveY)
                        .setDuration(0)
                        .setUpdateListener {
                            slideListener?.onSlide(abs(y))
                        }
                        .start()

                    // Returns false until the threshold has switched on drag mode.
                    return isDragMode
                }
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)

                Timber.e("ACTION_UP")
                // The test uses |y|, so dragging up or down both dismiss: y = -200 dismisses. A y
                // of exactly 150 matches neither branch and falls through.
                if (isDragMode && abs(y) > 150f) {
                    slideListener?.onDismiss()
                    isDragMode = false
                    return true
                }
                if (isDragMode && abs(y) < 150f) {
                    animate()
                        .y(0F)
                        .setDuration(200)
                        .setUpdateListener {
                            slideListener?.onSlide(y)
                        }
                        .start()
                    isDragMode = false
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                Timber.e("ACTION_CANCEL")
            }
        }

        // Reached for down and cancel events, and for release outside drag mode.
        return super.onTouchEvent(event)
    }
}
