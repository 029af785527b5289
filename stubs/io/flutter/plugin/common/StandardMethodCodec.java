// Stand-in for Flutter's io.flutter.plugin.common.StandardMethodCodec (the Flutter engine is not served).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Method calls and their replies over StandardMessageCodec: a call is [method, arguments], a reply is
 * [0, result] or [1, code, message, details]; "not implemented" is an empty (null) reply.
 */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        Object decoded = StandardMessageCodec.INSTANCE.decodeMessage(message);
        if (decoded instanceof List && ((List<?>) decoded).size() == 2 && ((List<?>) decoded).get(0) instanceof String) {
            return new MethodCall((String) ((List<?>) decoded).get(0), ((List<?>) decoded).get(1));
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(0, result));
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(1, errorCode, errorMessage, errorDetails));
    }

    /**
     * Hands a reply to result: success, error, or notImplemented for an empty reply.
     */
    public void decodeEnvelope(ByteBuffer reply, MethodChannel.Result result) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        List<?> envelope = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(reply);
        if (Integer.valueOf(0).equals(envelope.get(0))) {
            result.success(envelope.get(1));
        } else {
            result.error((String) envelope.get(1), (String) envelope.get(2), envelope.get(3));
        }
    }
}
