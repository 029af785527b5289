/*
 * When a margin animation ends, stores the animated value as the old height if asked, and
 * reapplies the input margin after a keyboard change.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

import kotlin.jvm.internal.Ref

class MarginLayoutAnimatorListener(val isNeedKeepLastScroll: Ref.BooleanRef, val controller: BottomChatViewController, val value : Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (isNeedKeepLastScroll.element) {
            controller.oldHeight = value
        }
        if(controller.keyboardRecentChange){
            // Uses the computed height while the keyboard or extend view shows, otherwise 0.
            if (controller.isShowingKeyboard() || controller.isShowingExtendView()) {
                controller.setMarginLayoutInput(controller.getValueToSetHeight(), true)
            } else{
                controller.setMarginLayoutInput(0, true)
            }
        }
        controller.isRunningAnimationMargin = false
        controller.keyboardRecentChange = false
    }
}
