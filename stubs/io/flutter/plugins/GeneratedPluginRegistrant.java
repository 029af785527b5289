// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant, which the Flutter tool generates from pubspec.yaml.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine. This build has no pubspec and no Dart plugins,
 * so there is nothing to register.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
