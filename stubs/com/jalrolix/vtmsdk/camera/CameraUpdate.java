// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.camera;

/**
 * A camera move; this one goes to a fixed position.
 */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
