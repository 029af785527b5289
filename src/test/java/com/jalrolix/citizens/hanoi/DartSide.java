package com.jalrolix.citizens.hanoi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrolix.citizens.localserver.LocalServers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.SettingHandler;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Dart side of MainActivity's channels, as the Flutter app plays it: calls the native handlers and records what
 * the app invokes on Dart. Also starts the servers' replacements over a data file (paths relative to the repository).
 */
public class DartSide {

    /** What a call got back: nothing yet, a value, or an error. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = "error " + errorCode + ": " + errorMessage;
            answered = true;
        }

        @Override
        public void notImplemented() {
            value = "not implemented";
            answered = true;
        }
    }

    public final MainActivity activity;
    public final DartExecutor dart;
    /** Each call the app made to Dart, in order, as "channel method arguments". */
    public final List<String> toDart = new CopyOnWriteArrayList<>();

    /** Builds MainActivity as Android starts it and listens on its channels from the Dart side; the host's language is "en". */
    public DartSide() {
        this("en");
    }

    /**
     * As above, with the language code the host stored under SDK_LANGUAGE_CODE (null: none, the host's default "vi"),
     * passed to the SDK as Application.initMochaSdk passes it (the app started before a test could store one).
     */
    public DartSide(String storedLanguage) {
        if (storedLanguage != null) {
            Utilities.getSharePreference().edit().putString("SDK_LANGUAGE_CODE", storedLanguage).commit();
            MochaSDK.setLanguageCode(Utilities.getLanguageCode());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        for (String channel : new String[] {activity.MOCHA_CHANNEL, activity.SCREEN_RECORDING_CHANNEL}) {
            dart.setDartHandler(channel, (call, result) -> {
                toDart.add(channel + " " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
    }

    public static LocalServers startServers(String dataFile) throws IOException {
        return LocalServers.start(repoPath(dataFile));
    }

    /** A path given relative to the repository (Maven runs the tests in build/app). */
    public static Path repoPath(String path) {
        Path p = Paths.get(path);
        if (p.isAbsolute() || Files.exists(p)) return p;
        return Paths.get(System.getProperty("user.dir")).resolve("../..").resolve(p).normalize();
    }

    /** Invokes method from Dart and waits up to timeoutMs for the reply, running the main looper meanwhile. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = new Reply();
        dart.invokeFromDart(channel, method, arguments, reply);
        waitFor(() -> reply.answered, timeoutMs);
        return reply;
    }

    public Reply mocha(String method, Object arguments) {
        return call(activity.MOCHA_CHANNEL, method, arguments, 30_000);
    }

    /** open_inbox_chat with a user's token, then the inbox (MainChatActivity) it starts, built as Android builds it. */
    public MainChatActivity openInbox(String token) {
        Reply reply = mocha("open_inbox_chat", Map.of("token", token));
        if (!Boolean.TRUE.equals(reply.value)) throw new AssertionError("open_inbox_chat answered " + reply.value);
        MainChatActivity inbox = Robolectric.buildActivity(MainChatActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> false, 200);
        return inbox;
    }

    /**
     * The host's on/off switches, as a change of Remote Config on the server would bring them: the REST server's
     * replacement serves ms_config_on_off_function {"enable_func_horoscope":"1","enable_user_create_group":"1"} ("0"
     * each off), then the host fetches and forwards it as at its start (Application.initFirebase); waits for the SDK.
     */
    public static void hostSwitches(LocalServers servers, boolean on) {
        String value = on ? "1" : "0";
        JsonObject config = new JsonObject();
        config.addProperty("ms_config_on_off_function", "{\"enable_func_horoscope\":\"" + value + "\",\"enable_user_create_group\":\"" + value + "\"}");
        servers.store.data.add("remoteConfig", config);
        Application.initFirebase(RuntimeEnvironment.getApplication());
        if (!waitFor(() -> value.equals(SettingHandler.Companion.getInstance(RuntimeEnvironment.getApplication()).getConfigEnableCreateGroup()), 10_000)) {
            throw new AssertionError("the switches did not reach the SDK");
        }
    }

    /** The SDK screen on top of the inbox. */
    public static Fragment top(MainChatActivity inbox) {
        return inbox.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
    }

    /** Runs the main looper until done holds or timeoutMs passes; tells which. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
