// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController (the Flutter engine is not served).
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * Creates and disposes platform views when Dart asks on the "flutter/platform_views" channel:
 * "create" {id, viewType, params: creation params encoded with the factory's codec} answers the id;
 * "dispose" {id}. There is no compositing: the views are only held here.
 */
public class PlatformViewsController {
    public static final String CHANNEL = "flutter/platform_views";

    final PlatformViewRegistry registry = new PlatformViewRegistry();
    final SparseArray<PlatformView> views = new SparseArray<>();

    public PlatformViewsController(final Context context, DartExecutor dartExecutor) {
        new MethodChannel(dartExecutor.getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            int id = (Integer) args.get("id");
            if (call.method.equals("create")) {
                String viewType = (String) args.get("viewType");
                PlatformViewFactory factory = registry.getFactory(viewType);
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                    return;
                }
                if (views.get(id) != null) {
                    result.error("error", "Trying to create an already created platform view, view id: " + id, null);
                    return;
                }
                byte[] params = (byte[]) args.get("params");
                Object createArgs = params == null ? null
                        : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
                views.put(id, factory.create(context, id, createArgs));
                result.success(id);
            } else if (call.method.equals("dispose")) {
                PlatformView view = views.get(id);
                if (view != null) {
                    views.remove(id);
                    view.dispose();
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView getPlatformViewById(int viewId) {
        return views.get(viewId);
    }
}
