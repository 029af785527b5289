/*
 * Once a hide animation ends, removes the emotion view from layout and shifts it down by its own
 * layout height.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.animation.Animator
import android.view.View

import com.jalrolix.mochasdknew.ui.chat.bottom_sticker.EmotionExtendView

class HideEmotionViewAnimatorListener(val emotionView: EmotionExtendView) : Animator.AnimatorListener{

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        emotionView.visibility = View.GONE
        // Translation equals the layout height, so a 300 px tall view ends at translationY 300.
        emotionView.translationY = emotionView.layoutParams.height.toFloat()
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }
}
