// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter engine is not served).
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * The engine's messenger. There is no Dart VM: a caller plays the Dart side through
 * {@link #invokeFromDart} (call a native handler and get its reply) and {@link #setDartHandler}
 * (receive what the native side invokes). Messages are delivered on the calling thread.
 */
public class DartExecutor implements BinaryMessenger {
    final Map<String, BinaryMessageHandler> nativeHandlers = new ConcurrentHashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    /**
     * Native to Dart: decoded and handed to the Dart-side handler of the channel; with none, the
     * reply is empty.
     */
    @Override
    public void send(String channel, ByteBuffer message, final BinaryReply callback) {
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            if (callback != null) callback.reply(null);
            return;
        }
        MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
        dart.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (callback != null) callback.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (callback != null)
                    callback.reply(StandardMethodCodec.INSTANCE.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                if (callback != null) callback.reply(null);
            }
        });
    }

    /**
     * Dart side: receives the methods the native side invokes on channel.
     */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /**
     * Dart side: invokes method with arguments on channel; the native reply goes to result, and a
     * channel without a native handler answers notImplemented. A handler that never replies leaves
     * result uncalled.
     */
    public void invokeFromDart(String channel, String method, Object arguments, final MethodChannel.Result result) {
        BinaryMessageHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            if (result != null) result.notImplemented();
            return;
        }
        handler.onMessage(StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                new BinaryReply() {
                    @Override
                    public void reply(ByteBuffer reply) {
                        if (result != null) StandardMethodCodec.INSTANCE.decodeEnvelope(reply, result);
                    }
                });
    }
}
