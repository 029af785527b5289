/*
 * Zoomable container that hosts a TextureView and hands out a Surface over its SurfaceTexture for
 * a decoder to render into. setupVideoView must run first to add the texture view and listener.
 * The Surface exists only after onSurfaceTextureAvailable. release, also run when the texture is
 * destroyed, frees it and sets isRelease, so getSurface returns null until a new texture arrives.
 */
package com.jalrolix.citizens.hanoi.ui.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.jalrolix.citizens.hanoi.ui.customview.ZoomLayout;

public class PhcVideoView extends ZoomLayout implements TextureView.SurfaceTextureListener {

    public Surface surface;
    public boolean isRelease;
    public TextureView textureView;

    public PhcVideoView(Context context) {
        super(context);
    }

    public void setupVideoView() {
        isRelease = false;
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        requestLayout();
        invalidate();
        addView(textureView);
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                // Wraps the texture view's own SurfaceTexture and clears isRelease, so getSurface
                // hands it out again.
                this.surface = new Surface(textureView.getSurfaceTexture());
                isRelease = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Per TextureView, returning true means the view releases the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        return true;
    }

    public Surface getSurface() {
        // Null both after release and before any texture became available, since surface starts
        // null.
        return isRelease() ? null : this.surface;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void release() {
        // Guarded so a second release is a no-op; isRelease turns true only when a Surface was
        // actually freed.
        if (surface != null) {
            surface.release();
            surface = null;
            isRelease = true;
        }
    }
}
