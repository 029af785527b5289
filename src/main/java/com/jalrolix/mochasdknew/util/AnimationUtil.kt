/*
 * Wraps view animations for showing and hiding views: circular reveals, androidx Slide, Fade and
 * ChangeBounds transitions, view-level ScaleAnimations and a press-style scale bounce. The
 * transition helpers call TransitionManager.beginDelayedTransition before changing visibility, so
 * the framework records the old state and animates to the new one on the next layout pass.
 * Changing visibility first would skip the animation. Seven helpers default to DURATION_ANIMATION;
 * the circular hide keeps the framework default, while the circular show, bounce and bottom-chat
 * slides use fixed or separate durations.
 */
package com.jalrolix.mochasdknew.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager

object AnimationUtil {
    /**
     * Default duration in milliseconds for the transition and scale helpers.
     */
    const val DURATION_ANIMATION: Long = 400

    fun animationCircularHideView(view: View, centerX: Int, centerY: Int) {
        // The starting radius is the larger of height and width. For a 200x100 view that is 200.
        val radialInitialRadius = view.height.coerceAtLeast(view.width)

        // Below Lollipop there is no circular reveal, so the view is hidden at once.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim = ViewAnimationUtils
                .createCircularReveal(
                    view, centerX, centerY,
                    radialInitialRadius.toFloat(), 0f
                )
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // GONE is set only when the animation ends, so the view stays drawn while its
                    // clip circle shrinks.
                    view.visibility = View.GONE
                }
            })
            anim.start()
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Method này dùng để hiện view bằng hiệu ứng circular reveal
     */
    fun animationCircularShowView(view: View, centerX: Int, centerY: Int) {
        val radialInitialRadius = view.height.coerceAtLeast(view.width)

        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim = ViewAnimationUtils
                .createCircularReveal(
                    view, centerX, centerY,
                    0f, radialInitialRadius.toFloat()
                )
            // Fixed at 300 ms. The hide counterpart sets no duration and uses the framework
            // default.
            anim.duration = 300
            val interpolator =
                DecelerateInterpolator()
            anim.interpolator = interpolator
            anim.start()
            // Visibility is set in the same call right after start, and the reveal begins at
            // radius 0, so the view does not appear at full size first.
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.VISIBLE
        }
    }

    @JvmOverloads
    fun slideBottomHideItem(
        sceneRoot: ViewGroup?, viewTarget: View, listener: Transition.TransitionListener? = null,
        duration: Long = DURATION_ANIMATION
    ) {
        val slideTransition = Slide()
        slideTransition.addTarget(viewTarget)
        slideTransition.setDuration(duration)
        slideTransition.setInterpolator(AccelerateInterpolator())
        slideTransition.setSlideEdge(Gravity.BOTTOM)
        slideTransition.setMode(Slide.MODE_OUT)
        if (listener != null) {
            slideTransition.addListener(listener)
        }
        // sceneRoot is typed nullable but must not be null, because the !! throws otherwise. The
        // transition starts before GONE is set so the slide-out can be captured.
        TransitionManager.beginDelayedTransition(sceneRoot!!, slideTransition)
        viewTarget.visibility = View.GONE
    }

    @JvmOverloads
    fun scaleBottomShowView(view: View, duration: Long = DURATION_ANIMATION) {
        // No pivot is given, so scaling is around the view's top edge. Y going from 0 to 1 makes
        // the view grow downward.
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            0f, 1f
        ) // Start and end values for the Y axis scaling

        // fillAfter keeps the final scale drawn. A view animation changes neither layout bounds
        // nor visibility, so the view keeps its space.
        anim.fillAfter = true
        anim.duration = duration
        view.startAnimation(anim)
    }

    @JvmOverloads
    fun scaleBottomHideView(view: View, duration: Long = DURATION_ANIMATION) {
        // Y shrinks from 1 to 0 toward the top edge. The view still occupies its layout space and
        // stays VISIBLE afterwards.
        val anim: Animation = ScaleAnimation(
            1f, 1f,  // Start and end values for the X axis scaling
            1f, 0f
        ) // Start and end values for the Y axis scaling
        // Needed to keep the result of the animation
        anim.fillAfter = true
        anim.duration = duration
        view.startAnimation(anim)
    }

    @JvmOverloads
    fun slideTopAnimation(
        sceneRoot: ViewGroup, viewTarget: View, show: Boolean, listener: Transition.TransitionListener? = null,
        duration: Long = DURATION_ANIMATION
    ) {
        val slideTransition = Slide()
        slideTransition.addTarget(viewTarget)
        slideTransition.setSlideEdge(Gravity.TOP)
        slideTransition.setDuration(duration)
        // Show and hide differ only in the Slide mode; both use a linear interpolator.
        if (show) {
            slideTransition.setMode(Slide.MODE_IN)
            slideTransition.setInterpolator(LinearInterpolator())
        } else {
            slideTransition.setInterpolator(LinearInterpolator())
            slideTransition.setMode(Slide.MODE_OUT)
        }
        if (listener != null) {
            slideTransition.addListener(listener)
        }

        TransitionManager.beginDelayedTransition(sceneRoot, slideTransition)
        // Must come after beginDelayedTransition so the change is animated from the top edge.
        viewTarget.visibility = if (show) View.VISIBLE else View.GONE
    }

    @JvmOverloads
    fun slideBottomShowItem(
        sceneRoot: ViewGroup, viewTarget: View, listener: Transition.TransitionListener? = null,
        duration: Long = DURATION_ANIMATION
    ) {
        val slideTransition = Slide()
        slideTransition.addTarget(viewTarget)
        slideTransition.setDuration(duration)
        slideTransition.setInterpolator(DecelerateInterpolator())
        slideTransition.setSlideEdge(Gravity.BOTTOM)
        slideTransition.setMode(Slide.MODE_IN)
        if (listener != null) {
            slideTransition.addListener(listener)
        }

        TransitionManager.beginDelayedTransition(sceneRoot, slideTransition)
        // The slide-in from the bottom decelerates, while slideBottomHideItem accelerates on the
        // way out.
        viewTarget.visibility = View.VISIBLE
    }

    @JvmOverloads
    fun animationChangeBound(
        sceneRoot: ViewGroup,
        views: Array<View>,
        duration: Long = DURATION_ANIMATION
    ) {
        // With an empty array no target is added, so the transition applies to every view under
        // sceneRoot. The caller must change the layout right after this returns for anything to
        // animate.
        val transition: Transition = ChangeBounds()
        for (view in views) {
            transition.addTarget(view)
        }
        transition.duration = duration
        TransitionManager.beginDelayedTransition(sceneRoot, transition)
    }

    @JvmOverloads
    fun animationScale(view: View?, scale: Float = 0.8f, duration: Long = 150) {
        // Keyframes go 1, then scale, then 1. With the defaults (0.8 and 150 ms), the view shrinks
        // to 80% over about 75 ms and returns over the next 75 ms.
        val scaleX = ObjectAnimator.ofFloat(
            view, "scaleX", 1f, scale,
            1f
        )
        val scaleY = ObjectAnimator.ofFloat(
            view, "scaleY", 1f, scale,
            1f
        )
        val scaleDown = AnimatorSet()
        // The set's interpolator is passed to both child animators, so the two axes stay in step.
        scaleDown.interpolator = LinearInterpolator()
        scaleX.duration = duration
        scaleY.duration = duration

        scaleDown.playTogether(scaleX, scaleY)
        scaleDown.start()
    }

    /**
     * Uses a fixed 200 ms with no listener or duration parameter. Its hide counterpart mirrors it
     * with MODE_OUT and GONE.
     */
    fun slideShowViewBottomChat(sceneRoot: ViewGroup, view: View) {
        val slideTransition = Slide()
        slideTransition.addTarget(view)
        slideTransition.setDuration(200)
        slideTransition.setInterpolator(DecelerateInterpolator())
        slideTransition.setSlideEdge(Gravity.BOTTOM)
        slideTransition.mode = Slide.MODE_IN
        TransitionManager.beginDelayedTransition(sceneRoot, slideTransition)
        view.visibility = View.VISIBLE
    }

    fun slideHideViewBottomChat(sceneRoot: ViewGroup, view: View) {
        val slideTransition = Slide()
        slideTransition.addTarget(view)
        slideTransition.setDuration(200)
        slideTransition.setInterpolator(DecelerateInterpolator())
        slideTransition.setSlideEdge(Gravity.BOTTOM)
        slideTransition.mode = Slide.MODE_OUT
        TransitionManager.beginDelayedTransition(sceneRoot, slideTransition)
        view.visibility = View.GONE
    }

    @JvmOverloads
    fun animationFade(
        sceneRoot: ViewGroup, viewTarget: View, show: Boolean, duration: Long = DURATION_ANIMATION,
        listener: Transition.TransitionListener? = null
    ) {
        val fade = Fade()
        fade.addTarget(viewTarget)
        fade.setDuration(duration)
        if (show) {
            fade.mode = Fade.MODE_IN
            fade.interpolator = DecelerateInterpolator()
        } else {
            // Hiding accelerates out and showing decelerates in, so both ends of the fade start or
            // finish gently.
            fade.setInterpolator(AccelerateInterpolator())
            fade.mode = Fade.MODE_OUT
        }
        if (listener != null) {
            fade.addListener(listener)
        }
        TransitionManager.beginDelayedTransition(sceneRoot, fade)
        viewTarget.visibility = if (show) View.VISIBLE else View.GONE
    }


}
