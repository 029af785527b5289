/*
 * Pinch zoom and one-finger pan for the children of a frame layout. Each touch goes to the scale
 * detector, whose onScale callback updates scale, while onTouchEvent adds single-pointer moves to
 * the offsets dx and dy. Both paths end in applyTransform, which clamps the offsets for the
 * current scale and writes scale and translation onto every child. lastX and lastY carry the
 * previous finger position from one event to the next.
 */
package com.jalrolix.citizens.hanoi.ui.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children can be pinched to zoom (1x to 4x) and dragged while zoomed, kept
 * inside the layout's bounds.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 4f;

    public float scale = MIN_ZOOM;
    public float dx;
    public float dy;
    public float lastX;
    public float lastY;
    public final ScaleGestureDetector scaleDetector;

    public ZoomLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed, outside a pinch and with one finger. The last
                // position is updated in every case, so the first drag after a pinch starts from
                // where the finger is rather than jumping.
                if (scale > MIN_ZOOM && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    dx += event.getX() - lastX;
                    dy += event.getY() - lastY;
                    applyTransform();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, tracking moves to the other one. Index 0 lifting
                // leaves index 1, and any other leaves index 0, so the next move does not jump by
                // the gap between the fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The product is clamped: at scale 3.5 a factor of 1.5 gives 5.25, which is kept at 4.
        scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
        applyTransform();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Scales every child about its centre and clamps the pan so no gap shows at the edges.
     */
    public void applyTransform() {
        // Scaling about the centre pushes each edge out by (scale - 1) * size / 2, and that is how
        // far the child may shift. For example, width 400 at scale 2 allows dx from -200 to 200.
        float maxDx = (scale - 1) * getWidth() / 2f;
        float maxDy = (scale - 1) * getHeight() / 2f;
        dx = Math.max(-maxDx, Math.min(maxDx, dx));
        dy = Math.max(-maxDy, Math.min(maxDy, dy));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(dx);
            child.setTranslationY(dy);
        }
    }
}
