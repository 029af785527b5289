/*
 * Drives a MotionLayout's transition progress from how far an enclosing AppBarLayout has
 * collapsed. It listens only while attached, and only when its direct parent is an AppBarLayout.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.motion.widget.MotionLayout

import com.google.android.material.appbar.AppBarLayout

class CollapsibleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MotionLayout(context, attrs), AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // The offset runs from 0 down to minus the scroll range, so an offset of -150 over a range
        // of 300 gives progress 0.5.
        progress = -verticalOffset
            .toFloat() / (appBarLayout?.totalScrollRange?.toFloat() ?: 1f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(this)
        super.onDetachedFromWindow()
    }
}
