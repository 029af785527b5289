/*
 * Stand-in for the photo-view library's PhotoView (not served by the registry): an ImageView that zooms with a
 * pinch (scale 1 to 3) and, while not zoomed, follows a vertical drag, reporting its offset to the OnSlideListener
 * and onDismiss when the drag is let go beyond a quarter of the view's height (a shorter drag springs back).
 */
package com.github.chrisbanes.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;
    private OnSlideListener slideListener;
    private float downY;
    private boolean sliding;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(getScale() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getScale() {
        return getScaleX();
    }

    /**
     * Zoom here scales the whole view about its centre through setScaleX and setScaleY, with no
     * panning or double-tap zoom; the library's PhotoView instead scales the image inside the view
     * through its image matrix, so its getScale and setScale leave the view's own scale at 1.
     */
    public void setScale(float scale) {
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        setScaleX(clamped);
        setScaleY(clamped);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        slideListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || getScale() > MIN_SCALE) {
            sliding = false;
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                sliding = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (sliding) {
                    float offset = event.getRawY() - downY;
                    setTranslationY(offset);
                    if (slideListener != null) {
                        slideListener.onSlide(offset);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    float offset = event.getRawY() - downY;
                    sliding = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(offset) > getHeight() / 4f
                            && slideListener != null) {
                        slideListener.onDismiss();
                    } else {
                        setTranslationY(0);
                        if (slideListener != null) {
                            slideListener.onSlide(0);
                        }
                    }
                    if (Math.abs(offset) < 10) {
                        performClick();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
