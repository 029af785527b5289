// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.location;

import android.content.Context;

/**
 * How the device location is drawn on the map.
 */
public final class LocationComponentOptions {
    public final float elevation;
    public final float accuracyAlpha;
    public final int accuracyColor;
    public final boolean accuracyAnimationEnabled;
    public final boolean compassAnimationEnabled;

    LocationComponentOptions(Builder b) {
        elevation = b.elevation;
        accuracyAlpha = b.accuracyAlpha;
        accuracyColor = b.accuracyColor;
        accuracyAnimationEnabled = b.accuracyAnimationEnabled;
        compassAnimationEnabled = b.compassAnimationEnabled;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        float elevation;
        float accuracyAlpha;
        int accuracyColor;
        boolean accuracyAnimationEnabled;
        boolean compassAnimationEnabled;

        public Builder elevation(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            this.accuracyAlpha = accuracyAlpha;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public Builder accuracyAnimationEnabled(boolean enabled) {
            this.accuracyAnimationEnabled = enabled;
            return this;
        }

        public Builder compassAnimationEnabled(boolean enabled) {
            this.compassAnimationEnabled = enabled;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
