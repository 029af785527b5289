/*
 * Starts the app under Robolectric with its own Application, builds MainActivity, and plays calls
 * into its method channels through the Flutter engine's DartExecutor. Replies are collected by
 * Reply, and calls from the app to Dart by a registered Dart handler. In order, it checks the
 * unread count pushed with no user logged in, a failed init_user with its toast, and a known and
 * an unknown method on the screen-recording channel.
 */
package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The program's start: the app's Application, then MainActivity with its channels, played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStartTest {

    /**
     * Keeps every outcome in arrival order, as a value, an "error code" string or "not
     * implemented", so a whole answer list can be compared at once.
     */
    static class Reply implements MethodChannel.Result {
        final List<Object> answers = new ArrayList<>();

        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            answers.add("not implemented");
        }
    }

    @Test
    public void mainActivityAnswersDartOnItsChannels() {
        // Robolectric creates the configured Application before the test, and it must be the same
        // object Application.getInstance returns.
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        List<MethodCall> toDart = new ArrayList<>();
        // Registered before any call, so whatever the app invokes on this channel is captured in
        // toDart.
        dart.setDartHandler(activity.MOCHA_CHANNEL, (call, result) -> toDart.add(call));

        // Nobody is logged in to the SDK, so the unread count comes back as 0.
        dart.invokeFromDart(activity.MOCHA_CHANNEL, activity.LOAD_UNREAD_COUNT, null, null);
        // Idling the main looper runs the work the call posted, so its invocation is in toDart
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toDart.size());
        assertEquals("get_unread_count", toDart.get(0).method);
        assertEquals(0, toDart.get(0).arguments);

        Reply initUser = new Reply();
        dart.invokeFromDart(activity.MOCHA_CHANNEL, activity.INIT_USER, new HashMap<String, Object>(), initUser);
        // An empty argument map makes init_user answer false, once and synchronously, with no
        // looper idle needed.
        assertEquals(List.of(false), initUser.answers);
        assertEquals("Đăng nhập Mocha không thành công", ShadowToast.getTextOfLatestToast());

        Reply recording = new Reply();
        dart.invokeFromDart(activity.SCREEN_RECORDING_CHANNEL, "checkScreenRecording", null, recording);
        Reply other = new Reply();
        dart.invokeFromDart(activity.SCREEN_RECORDING_CHANNEL, "other", null, other);
        // Both replies are already present without running the looper, so this channel answers
        // inside invokeFromDart.
        assertEquals(List.of(false), recording.answers);
        assertEquals(List.of("not implemented"), other.answers);
    }
}
