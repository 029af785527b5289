// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.location;

import android.content.Context;

import com.jalrolix.vtmsdk.maps.Style;

public final class LocationComponentActivationOptions {
    public final Style style;
    public final LocationComponentOptions locationComponentOptions;

    LocationComponentActivationOptions(Style style, LocationComponentOptions options) {
        this.style = style;
        this.locationComponentOptions = options;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(style);
    }

    public static final class Builder {
        final Style style;
        LocationComponentOptions options;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.options = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(style, options);
        }
    }
}
