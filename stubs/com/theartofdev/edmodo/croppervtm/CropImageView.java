/*
 * Stand-in for the image cropper library's CropImageView (not served by the registry): an ImageView that shows a
 * bitmap, keeps a rotation and an aspect ratio, and crops the largest centred window of that ratio from the
 * rotated bitmap on a background thread, handing the result to the listener on the main thread.
 */
package com.theartofdev.edmodo.croppervtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private Bitmap source;
    private int rotatedDegrees;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        super.setImageBitmap(bitmap);
        setRotation(rotatedDegrees);
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    public void setAspectRatio(int x, int y) {
        aspectRatioX = x;
        aspectRatioY = y;
        fixedAspectRatio = true;
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setRotatedDegrees(int degrees) {
        rotatedDegrees = ((degrees % 360) + 360) % 360;
        setRotation(rotatedDegrees);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /** The crop of the current bitmap: rotated, then the largest centred window of the aspect ratio. */
    public Bitmap getCroppedImage() {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotatedDegrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (!fixedAspectRatio) {
            return rotated;
        }
        int width = rotated.getWidth();
        int height = rotated.getHeight();
        if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
            width = (int) ((long) height * aspectRatioX / aspectRatioY);
        } else {
            height = (int) ((long) width * aspectRatioY / aspectRatioX);
        }
        return Bitmap.createBitmap(rotated, (rotated.getWidth() - width) / 2, (rotated.getHeight() - height) / 2,
                width, height);
    }

    public void getCroppedImageAsync() {
        OnCropImageCompleteListener target = listener;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap cropped = getCroppedImage();
            if (target != null) {
                main.post(() -> target.onCropImageComplete(this, new CropResult(cropped)));
            }
        }, "CropImageView").start();
    }
}
