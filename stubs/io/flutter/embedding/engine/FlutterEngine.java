// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter engine is not served).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Holds the messenger and the platform views controller; no Dart code runs.
 */
public class FlutterEngine {
    final DartExecutor dartExecutor;
    final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        platformViewsController = new PlatformViewsController(context, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
