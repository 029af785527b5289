// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (v1 plugin registry; the engine is not served).
package io.flutter.plugin.common;

/**
 * The v1 registry handed to a PluginRegistrantCallback.
 */
public interface PluginRegistry {

    /** Whether a plugin has been registered under this key. */
    boolean hasPlugin(String pluginKey);

    /** Registers the plugin key and gives the plugin its registrar. */
    Registrar registrarFor(String pluginKey);

    /** What a v1 plugin registers its channels through. */
    interface Registrar {
        BinaryMessenger messenger();
    }

    /**
     * Implemented by an Application that registers plugins for background isolates.
     */
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
