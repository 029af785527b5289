// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.camera;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
