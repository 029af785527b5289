// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.location;

import android.location.Location;

/**
 * The device location on the map. It has no location engine of its own: locations come in through
 * forceLocationUpdate. Using it before activateLocationComponent fails, as in the SDK.
 */
public final class LocationComponent {
    LocationComponentActivationOptions activationOptions;
    boolean enabled;
    int cameraMode;
    int renderMode;
    Location lastLocation;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activationOptions = options;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public void forceLocationUpdate(Location location) {
        checkActivated();
        lastLocation = location;
    }

    /**
     * The last location forced in, or null.
     */
    public Location getLastKnownLocation() {
        checkActivated();
        return lastLocation;
    }

    void checkActivated() {
        if (activationOptions == null) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
    }
}
