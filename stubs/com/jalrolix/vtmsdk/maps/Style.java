// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.maps;

/**
 * A loaded map style, known by the URI (or bare style name) it was loaded from.
 */
public class Style {
    final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
