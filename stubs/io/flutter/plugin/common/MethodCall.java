// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is not served).
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method name with its arguments, as sent by the other side of a MethodChannel.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value for key when the arguments are a map, null when they are absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
    }
}
