package com.jalrolix.mochasdknew.recyclerview_extension

import android.content.Context
import android.graphics.PointF

import androidx.recyclerview.widget.LinearSmoothScroller

import timber.log.Timber

/**
 * Smooth scroller that lines the target item up with the bottom edge of the list and shortens the
 * time per scrolled pixel, capped at 60.
 */
class BottomSmoothScroller(private val context : Context) : LinearSmoothScroller(context) {
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF?
    {
        return super.computeScrollVectorForPosition(targetPosition)
    }

    override fun getVerticalSnapPreference():Int{
        return LinearSmoothScroller.SNAP_TO_END
    }

    override fun calculateTimeForScrolling(dx:Int) :Int{
        Timber.d("dx = " + dx )
        if(dx == 0){
            return 0
        }
        var calculatedTime = 1000 * 16 / dx

        // Integer math: dx 100 gives 16000/100 = 160, which is capped to 60; dx 400 gives 40 and
        // is kept.
        return if(calculatedTime > 60) 60 else calculatedTime
    }

    override fun calculateDtToFit(viewStart:Int,viewEnd:Int, boxStart:Int, boxEnd:Int, snapPreference:Int) :Int{
        return super.calculateDtToFit(viewStart , viewEnd, boxStart , boxEnd , snapPreference);
    }

    override fun onStop(){
        super.onStop()
    }

}
