// Stand-in for Google's map (play-services-maps, a renderer that asks the device's Google Play services for the map):
// nothing is drawn. The callback that SupportMapFragment.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
