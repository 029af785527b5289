// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is not served).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Carries encoded messages between the native side and the Dart side on named channels.
 */
public interface BinaryMessenger {

    /** Native to Dart: the reply (or null) goes to callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Installs (or, with null, removes) the native handler of a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
