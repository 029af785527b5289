// Stand-in for Google's map (play-services-maps, a renderer that asks the device's Google Play services for the map):
// nothing is drawn. The marker GoogleMap.addMarker returns (the code keeps no hold of it).
package com.google.android.gms.maps.model;

public final class Marker {
}
