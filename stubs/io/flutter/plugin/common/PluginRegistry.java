// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (v1 plugin registry; the engine is not served).
package io.flutter.plugin.common;

/**
 * The v1 registry handed to a PluginRegistrantCallback.
 */
public interface PluginRegistry {

    /**
     * Implemented by an Application that registers plugins for background isolates.
     */
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
