/*
 * Builds a NativeView for each platform-view request. The arguments are decoded by
 * StandardMessageCodec, and the engine stored at construction is passed along so each view can
 * open its method channel.
 */
package com.jalrolix.citizens.hanoi.ui.camera;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class NativeViewFactory extends PlatformViewFactory {

    public FlutterEngine _flutterEngine;
    public NativeViewFactory(FlutterEngine flutterEngine) {
        super(StandardMessageCodec.INSTANCE);
        _flutterEngine = flutterEngine;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, final int id, Object args) {
        // Unchecked cast: args must decode to a string-keyed map, and null args reach NativeView
        // and fail at its first get.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new NativeView(context, id, creationParams, _flutterEngine);
    }
}
