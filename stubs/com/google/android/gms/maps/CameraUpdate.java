// Stand-in for Google's map (play-services-maps, a renderer that asks the device's Google Play services for the map):
// nothing is drawn. A camera move, made by CameraUpdateFactory: it goes to a position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
