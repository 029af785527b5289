package com.jalrolix.citizens.hanoi;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the Firebase Cloud Messaging plugin with a v1 registry (the background isolate's), once.
 */
public final class FirebaseCloudMessagingPlugin {
    static final String PLUGIN_KEY = "io.flutter.plugins.firebasemessaging.FirebaseMessagingPlugin";

    private FirebaseCloudMessagingPlugin() {
    }

    public static void registerWith(PluginRegistry registry) {
        if (registry.hasPlugin(PLUGIN_KEY)) {
            return;
        }
        registry.registrarFor(PLUGIN_KEY);
    }
}
