// Stand-in for Flutter's io.flutter.plugin.platform.PlatformView (the Flutter engine is not served).
package io.flutter.plugin.platform;

import android.view.View;

/**
 * A native view embedded in the Flutter view hierarchy.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
