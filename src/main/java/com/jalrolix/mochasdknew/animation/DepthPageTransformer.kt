/*
 * Animates ViewPager2 page changes. The page at or left of center is shown unchanged, and pages
 * beyond one width either side are hidden. The page to its right is held in place behind it,
 * fading and shrinking as it moves away.
 */
package com.jalrolix.mochasdknew.animation

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class DepthPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        if (position < -1) { // [-Infinity,-1)
            view.alpha = 0f
        } else if (position <= 0) { // [-1,0]
            view.alpha = 1f
            view.translationX = 0f
            view.translationZ = 0f
            view.scaleX = 1f
            view.scaleY = 1f
        } else if (position <= 1) { // (0,1]

            view.alpha = 1 - position
            // Translating by the negative offset cancels the normal slide, so the page stays put
            // beneath the current one.
            view.translationX = pageWidth * -position
            view.translationZ = -1f
            // Scale runs from 0.75 at position 1 up to 1 near 0; position 0.5 gives 0.875.
            val scaleFactor = (MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position)))
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.alpha = 0f
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
