// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter engine is not served).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * A named channel for method calls between the native side and Dart, over a BinaryMessenger.
 */
public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Native to Dart, without waiting for a reply.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)), null);
    }

    /**
     * Calls from Dart go to handler; a handler that throws answers with an "error" reply, as in Flutter.
     */
    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
                MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
                try {
                    handler.onMethodCall(call, new Result() {
                        @Override
                        public void success(Object result) {
                            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            reply.reply(StandardMethodCodec.INSTANCE.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                        }

                        @Override
                        public void notImplemented() {
                            reply.reply(null);
                        }
                    });
                } catch (RuntimeException e) {
                    reply.reply(StandardMethodCodec.INSTANCE.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
