/*
 * Stand-in for the photo-view library's slide callback (not served by the registry): a page dragged vertically
 * reports the drag's offset, and a drag past the dismiss distance reports onDismiss.
 */
package com.github.chrisbanes.photo;

public interface OnSlideListener {
    void onSlide(float offset);

    void onDismiss();
}
