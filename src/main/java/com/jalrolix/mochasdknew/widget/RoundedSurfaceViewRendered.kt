/*
 * A SurfaceViewRenderer whose drawing is clipped to a rounded rectangle the size of the view.
 * Until it is changed, the corner radius comes from the ms_radius_call_video_local dimension
 * through AndroidUtils.convertDpToPx.
 */
package com.jalrolix.mochasdknew.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils

import org.vtm.SurfaceViewRenderer

class RoundedSurfaceViewRendered : SurfaceViewRenderer {

    var radius = 0f

    constructor(context: Context) : super(context){
        radius = AndroidUtils.convertDpToPx(R.dimen.ms_radius_call_video_local, context).toFloat()
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set){
        radius = AndroidUtils.convertDpToPx(R.dimen.ms_radius_call_video_local, context).toFloat()
    }

    /**
     * Unlike assigning radius directly, this also requests a redraw so the new corners show.
     */
    fun updateRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The path is rebuilt on each draw from the current width, height and radius, so size
        // changes need no extra handling.
        val path = Path()
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
