// Stand-in for the map SDK com.jalrolix.vtmsdk (a map renderer, not served): no tiles are drawn.
package com.jalrolix.vtmsdk.maps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The map's view: a plain FrameLayout that controls are added to.
 */
public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
