/*
 * When an animation ends, this listener stretches the video texture view to fill its parent in
 * both dimensions. It then calls the call view's pauseOrContinueVideoView with both flags false.
 */
package com.jalrolix.mochasdknew.ui.call

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import com.jalrolix.stringee.VideoViewTextureView

class ExitPiPAnimatorListener(private val view: VideoViewTextureView, private val callActivityView: CallActivityView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        val params = view.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = params
        callActivityView.pauseOrContinueVideoView(false, false)
    }
}
