// Stand-in for Google's map (play-services-maps, a renderer that asks the device's Google Play services for the map):
// nothing is drawn. The map of a SupportMapFragment.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The camera (target and zoom) over a Web Mercator world of 256 dp tiles. A camera move, by moveCamera or
 * animateCamera (which ends at once) or by a finger dragging the map's view, tells the camera-move listener. A marker
 * is an empty child of the map's view that carries its title as its content description.
 */
public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final ViewGroup surface;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraMoveListener onCameraMove;
    private boolean myLocationEnabled;
    private float lastX;
    private float lastY;

    GoogleMap(ViewGroup surface) {
        this.surface = surface;
        surface.setOnTouchListener(this::drag);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update.position);
    }

    public void animateCamera(CameraUpdate update) {
        move(update.position);
    }

    public Marker addMarker(MarkerOptions options) {
        View marker = new View(surface.getContext());
        marker.setContentDescription(options.getTitle());
        surface.addView(marker);
        return new Marker();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    private void move(CameraPosition position) {
        camera = position;
        if (onCameraMove != null) {
            onCameraMove.onCameraMove();
        }
    }

    /** The map follows the finger: the target moves against it, by the ground the finger covers at this zoom. */
    private boolean drag(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density);
            LatLng target = camera.target;
            double latitude = target.latitude + (event.getY() - lastY) * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
            double longitude = target.longitude - (event.getX() - lastX) * degreesPerPixel;
            move(new CameraPosition.Builder()
                    .target(new LatLng(Math.max(-85, Math.min(85, latitude)), (longitude + 540) % 360 - 180))
                    .zoom(camera.zoom).build());
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
