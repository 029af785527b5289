// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry (the Flutter engine is not served).
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * View type to factory. As in Flutter, a second factory for the same type is refused.
 */
public class PlatformViewRegistry {
    final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
