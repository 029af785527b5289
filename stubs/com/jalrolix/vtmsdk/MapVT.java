// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk;

import android.content.Context;

/**
 * The SDK's entry point: the app calls getInstance(context) before any map is used.
 */
public final class MapVT {
    static MapVT instance;
    final Context context;

    MapVT(Context context) {
        this.context = context;
    }

    /**
     * A process has one application context, so the latest one given is kept.
     */
    public static synchronized MapVT getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MapVT(app);
        }
        return instance;
    }

    /**
     * The application context given to getInstance; null before it.
     */
    public static Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }
}
