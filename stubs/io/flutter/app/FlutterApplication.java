// Stand-in for Flutter's io.flutter.app.FlutterApplication (the Flutter engine is the host and is not served).
package io.flutter.app;

/**
 * The host app's Application base. The real one starts the Flutter loader; here there is no Dart VM,
 * so it is a plain Application.
 */
public class FlutterApplication extends android.app.Application {
}
