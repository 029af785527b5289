// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the Flutter engine is not served).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Turns messages into the bytes that cross a channel, and back.
 */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
