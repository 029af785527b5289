/*
 * Lets the user drag the local video preview inside its ConstraintLayout parent, and after a real
 * drag springs it to the nearer side edge and back within the top and bottom bounds. ACTION_DOWN
 * stores a finger offset for the drag, and oldX and oldY hold the last resting position that a
 * release is compared against. Spring end listeners refresh that resting position. The top bound
 * depends on whether the call view shows the switch-camera icon, and showSwitchCamera re-springs
 * the preview when that changes. onDestroy clears the parent and resources, so snapping and the
 * PiP moves must not run after it.
 */
package com.jalrolix.mochasdknew.ui.call

import android.content.Context
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils
import timber.log.Timber

class HandleMovementLocalVideoView(
    private var viewParent: ConstraintLayout?,
    private var localVideoView: View,
    context: Context,
    private val callActivityView: CallActivityView
) : View.OnTouchListener {
    /**
     * Offset from the finger's raw position to the view's position at ACTION_DOWN, so the view
     * moves without jumping under the finger. Example: view x 100 and finger 150 give dX -50, so a
     * finger at 300 places the view at 250.
     */
    private var dX = 0f
    private var dY = 0f
    private var isMoved = false
    /**
     * Last resting position, compared on release to tell a drag from a tap.
     */
    private var oldX = 0f
    private var oldY = 0f
    private var resources: Resources? = null
    private var isRelocateAnimation = false
    private var levelExpand  =  0

    /**
     * Lowest allowed Y when the switch-camera icon shows: 60dp plus the icon size in pixels. topY
     * allows for the icon size alone.
     */
    private var topYHasSwitch = Utils.dpToPx(60f, context).plus(AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_switch_camera,context))
    private var topY = AndroidUtils.convertDpToPx(R.dimen.ms_size_icon_switch_camera,context)


    init {
        resources = context.resources
        init()
    }

    private fun init() {
        localVideoView.isClickable = true
        // A clickable view's own onTouchEvent consumes the down this listener returns false for,
        // so move and up events still arrive here.
        localVideoView.setOnTouchListener { view, event -> onTouch(view, event) }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                dX = view.x - event.rawX
                dY = view.y - event.rawY
                isMoved = false
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX + dX
                val newY = event.rawY + dY

                // A zero duration makes the view jump to each new finger position.
                view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val currentX = view.x
                val currentY = view.y
                Timber.e("x abs :" + Math.abs(oldX - currentX))
                Timber.e("y abs :" + Math.abs(oldY - currentY))
                // A move means more than 20 px on either axis from the last resting spot, not from
                // the down point. Example: resting x 600 and release at 610 with Y unchanged is
                // treated as a tap.
                val moved = Math.abs(oldX - currentX) > 20 || Math.abs(oldY - currentY) > 20
                isMoved = moved
                oldX = currentX
                oldY = currentY
                isMoved = false
                if (moved) {
                    // snap the local video back to the nearest side inside the parent
                    if (localVideoView != null) {
                        val rightX: Float
                        // Side is chosen by the view's centre against half the screen width.
                        // Example: width 1080 with view x 500 and width 200 gives centre 600 >
                        // 540, so the right edge is used: parent width minus video width minus
                        // margin.
                        rightX = if (localVideoView.getX() + localVideoView.getWidth() / 2 > PhoneSizeHolder.widthPixels / 2) {
                            if(levelExpand == 1){
                                viewParent?.getWidth()?.minus(
                                    resources!!.getDimensionPixelSize(R.dimen.ms_width_local_video)
                                )!!.minus(
                                    resources!!.getDimensionPixelSize(R.dimen.ms_margin_right_local_video_call)
                                ).toFloat()
                            }else{
                                viewParent?.getWidth()?.minus(
                                    resources!!.getDimensionPixelSize(R.dimen.ms_width_local_video)
                                )!!.minus(
                                    resources!!.getDimensionPixelSize(R.dimen.ms_margin_right_local_video_call)
                                ).toFloat()
                            }
                        } else {
                            // On the left side the margin alone is the X target.
                            AndroidUtils.convertDpToPx(R.dimen.ms_margin_right_local_video_call,localVideoView.context).toFloat()
                        }
                        // A bottom overflow springs the view up to parent height minus its height
                        // minus the margin. A view above the top bound springs down to that bound.
                        // Otherwise Y is left as is.
                        if (localVideoView.getY() + localVideoView.getHeight() > viewParent!!.getHeight()) {
                            SpringAnimation(
                                localVideoView,
                                DynamicAnimation.Y,
                                (viewParent!!.getHeight() - localVideoView.getHeight())
                                    .toFloat().minus(AndroidUtils.convertDpToPx(R.dimen.ms_margin_right_local_video_call,localVideoView.context))
                            )
                                .apply { spring.stiffness = 200f }
                                .addEndListener{ _, _, _, _ -> oldY = localVideoView.getY()  }
                                .start()
                        }else if(localVideoView.getY() < defineTopDY()){
                            SpringAnimation(
                                localVideoView,
                                DynamicAnimation.Y, defineTopDY().toFloat()
                            )
                                .apply { spring.stiffness = 200f }
                                .addEndListener{ _, _, _, _ -> oldY = localVideoView.getY()  }
                                .start()
                        }
                        // The X spring runs after every move, and its end listener stores rightX
                        // as the new resting X.
                        SpringAnimation(localVideoView, DynamicAnimation.X, rightX)
                            .apply { spring.stiffness = 200f }
                            .addEndListener{ _, _, _, _ -> oldX = rightX }
                            .start()
                    }
                    return true
                } else {
                    if (view.id == localVideoView!!.id) {
                        return true
                    }
                }
            }
            else -> return false
        }
        return true
    }

    fun onDestroy() {
        resources = null
        viewParent = null
    }

    private fun isShowingSwitchCamera(): Boolean {
        return callActivityView.isShowingSwitchCamara()
    }

    /**
     * Top bound for the current icon state.
     */
    private fun defineTopDY():Int{
       return if(isShowingSwitchCamera()) topYHasSwitch else topY
    }

    /**
     * When the icon appears, a preview above topYHasSwitch is pushed down to it.
     */
    fun showSwitchCamera(showCamera:Boolean){
        if(showCamera){
            if(localVideoView.y< topYHasSwitch){
                SpringAnimation(
                    localVideoView,
                    DynamicAnimation.Y,
                    topYHasSwitch.toFloat()
                )
                    .apply { spring.stiffness = 200f }
                    .addEndListener{ _, _, _, _ -> oldY = localVideoView.getY()  }
                    .start()
            }
        }else{
            // When the icon hides, the preview is pulled up to topY if it sits above topY or
            // within topYHasSwitch plus 5 px. A preview parked at the icon bound therefore follows
            // the icon away.
            if(localVideoView.y < topY || (localVideoView.y > topY) && (localVideoView.y <= topYHasSwitch +5)){
                SpringAnimation(
                    localVideoView,
                    DynamicAnimation.Y,
                    topY.toFloat()
                )
                    .apply { spring.stiffness = 200f }
                    .addEndListener{ _, _, _, _ -> oldY = localVideoView.getY()  }
                    .start()
            }
        }
    }

    fun enterPiPMode() {
        // Posting defers the move until queued layout has run, then jumps to the top-right corner
        // with a 20 px inset.
        localVideoView?.post {
            localVideoView?.animate()
                ?.x((viewParent!!.width - localVideoView.getWidth() - 20).toFloat())
                ?.y(20f)
                ?.setDuration(0)
                ?.start()
        }
    }

    fun zoomPipMode() {
        // Same top-right placement as enterPiPMode.
        localVideoView?.post {
            localVideoView?.animate()
                ?.x((viewParent!!.width - localVideoView.getWidth() - 20).toFloat())
                ?.y(20f)
                ?.setDuration(0)
                ?.start()
        }
    }

    fun exitPiPMode() {
        // Returns the preview to the right edge at the current top bound, with no animation.
        localVideoView?.post {
            localVideoView?.animate()
                ?.x(
                    (viewParent!!.width - localVideoView.resources.getDimensionPixelSize(R.dimen.ms_width_local_video)
                        - localVideoView.resources.getDimensionPixelSize(
                        R.dimen.ms_margin_right_local_video_call
                    )).toFloat()
                )
                ?.y(defineTopDY().toFloat())
                ?.setDuration(0)
                ?.start()
        }
    }

}
