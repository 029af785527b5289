// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.camera;

import com.jalrolix.vtmsdk.geometry.LatLng;

/**
 * Where the map camera looks: a target and a zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        LatLng target;
        double zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
