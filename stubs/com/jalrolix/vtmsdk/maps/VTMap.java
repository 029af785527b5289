// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.maps;

import com.jalrolix.vtmsdk.camera.CameraPosition;
import com.jalrolix.vtmsdk.camera.CameraUpdate;
import com.jalrolix.vtmsdk.location.LocationComponent;

/**
 * The map's state: style, camera, UI settings and location component. With no renderer, a style
 * is loaded at once and a camera animation ends at once at its target.
 */
public final class VTMap {
    final MapView mapView;
    final UiSettings uiSettings = new UiSettings();
    final LocationComponent locationComponent = new LocationComponent();
    Style style;
    CameraPosition cameraPosition;

    public VTMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The loaded style, null before the first setStyle.
     */
    public Style getStyle() {
        return style;
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = new Style(uri);
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
