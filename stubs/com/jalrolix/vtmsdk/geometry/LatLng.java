// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.geometry;

public class LatLng {
    final double latitude;
    final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
