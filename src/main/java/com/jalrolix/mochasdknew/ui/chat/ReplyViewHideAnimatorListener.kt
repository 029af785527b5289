/*
 * Sets the reply layout to GONE when its hide animation ends, also after a cancel, so the layout
 * keeps its space until then.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class ReplyViewHideAnimatorListener(private val layout: ConstraintLayout):AnimatorListenerAdapter(){
    override fun onAnimationEnd(animation: Animator) {
        layout.visibility = View.GONE
    }

}
