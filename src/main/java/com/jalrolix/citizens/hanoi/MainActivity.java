/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine registers the
 * generated plugins, a "liveCamera" platform view factory, and two method channels. The MochaSDK
 * channel lets Dart log in with a token, open the inbox chat, reload the unread count and log out.
 * It is also published through Utilities, so Application's SDK callback can push unread counts
 * back to Dart. The second channel answers whether screen recording appears to be running, using a
 * scan of running foreground services.
 */
package com.jalrolix.citizens.hanoi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jalrolix.citizens.hanoi.ui.camera.NativeViewFactory;
import com.jalrolix.mochasdknew.common.MochaSDK;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.List;

public class MainActivity extends FlutterFragmentActivity {

    public String CHANNEL = "citizens.app/live_stream_camera";
    public final String SCREEN_RECORDING_CHANNEL = "screen_recording_channel";

    /**
     * Assigned in configureFlutterEngine; until that runs, Utilities.getMochaChannel returns null
     * and unread-count pushes are skipped.
     */
    public MethodChannel mochaChannel;
    public String MOCHA_CHANNEL = "mocha.sdk.jalrolix.com/call-platform";
    public String VMP_CHANNEL = "iocgov.app/vmp";
    public String CHECK_AUTH_TOKEN_CB = "check_auth_token_callback";
    /**
     * The handler below matches INIT_USER, OPEN_CHAT, LOAD_UNREAD_COUNT and LOG_OUT against
     * call.method; any other name gets notImplemented.
     */
    public String INIT_USER = "init_user";
    public String OPEN_CALL = "open_call";
    public String IS_VALID_USER = "is_valid_user";
    public String LOG_OUT = "log_out";
    public String LOG_OUT_CB = "logout_callback";
    public String OPEN_CHAT = "open_inbox_chat";
    public String LOAD_UNREAD_COUNT = "load_unread_count";


    @Override
    public Intent registerReceiver (BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) on, every receiver registered through this activity gets
        // RECEIVER_NOT_EXPORTED, so broadcasts sent by other apps don't reach it. Older versions
        // have no such flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("liveCamera", new NativeViewFactory(flutterEngine));

        // The channel is published to Utilities before the handler is set, so native SDK callbacks
        // can reach Dart as soon as the engine is configured.
        mochaChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), MOCHA_CHANNEL);
        Utilities.setMochaChannel(mochaChannel);
        mochaChannel.setMethodCallHandler(
                (call, result) -> {
                    // A null or empty token fails at once with a toast and false. Otherwise the
                    // reply waits for the asynchronous auth result, and each path replies exactly
                    // once.
                    if (call.method.equals(INIT_USER)) {
                        String token = call.argument("token");
                        if (TextUtils.isEmpty(token)) {
                            Utilities.showToast(MainActivity.this, "Đăng nhập Mocha không thành công");
                            result.success(false);
                        } else {
                            Utilities.checkAuthenticate(token, new MochaCheckAuthenticate() {
                                @Override
                                public void onAuthTokenSuccessful() {
                                    result.success(true);
                                }

                                @Override
                                public void onAuthTokenFailure(String message) {
                                    result.success(false);
                                }
                            });
                        }
                    }
                    else if (call.method.equals(OPEN_CHAT)) {
                        // A user who is already valid goes straight to the inbox. Otherwise the
                        // same token login runs first, and the inbox opens only after it succeeds.
                        if (MochaSDK.isValidUser()) {
                            MochaSDK.openHomeInboxChat(MainActivity.this);
                            result.success(true);
                        } else {

                            String token = call.argument("token");
                            if (TextUtils.isEmpty(token)) {
                                Utilities.showToast(MainActivity.this, "Đăng nhập Mocha không thành công");
                                result.success(false);
                            } else {
                                Utilities.checkAuthenticate(token, new MochaCheckAuthenticate() {
                                    @Override
                                    public void onAuthTokenSuccessful() {
                                        MochaSDK.openHomeInboxChat(MainActivity.this);

                                        result.success(true);

                                    }

                                    @Override
                                    public void onAuthTokenFailure(String message) {
                                        // Unlike INIT_USER, this path shows the SDK's failure
                                        // message to the user before replying false.
                                        Utilities.showToast(MainActivity.this, message);
                                        result.success(false);
                                    }
                                });
                            }
                        }
                    }
                    else if (call.method.equals(LOAD_UNREAD_COUNT)) {
                        // Replies at once with null. The count itself arrives later through
                        // onChangeTotalUnreadMessage in Application, which invokes
                        // "get_unread_count" on this channel.
                        MochaSDK.loadTotalUnreadMessage();
                        result.success(null);
                    }
                    else if (call.method.equals(LOG_OUT)) {
                        MochaSDK.logout();
                        result.success(null);
                    }
                    else {
                        result.notImplemented();
                    }
                }
        );


        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("liveCamera", new NativeViewFactory(flutterEngine));


        // Only "checkScreenRecording" is handled on this channel; it replies with a boolean.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SCREEN_RECORDING_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("checkScreenRecording")) {
                                result.success(isScreenRecording());
                            } else {
                                result.notImplemented();
                            }
                        }
                );
    }

    /**
     * Any exception from the service scan is printed and reported as false, so Dart receives a
     * plain answer instead of a channel error.
     */
    public final boolean isScreenRecording() {
            try {
                return checkScreenRecordingLegacy();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
    }

    // Looks for a running foreground service whose process name suggests screen capture.
    public final boolean checkScreenRecordingLegacy() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service the system will report, with no
            // count limit.
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (info.foreground) {
                    // Lowercasing makes the match case-insensitive; for example, a process named
                    // "com.example.ScreenRecorder" becomes "com.example.screenrecorder", contains
                    // "screenrecord", and the scan returns true.
                    String processName = info.process.toLowerCase();
                    if (processName.contains("screen_capture") ||
                            processName.contains("screenrecord") ||
                            processName.contains("mediaproject")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /**
     * Reports the single outcome of a token login; on failure the message is the error text from
     * the SDK.
     */
    public interface MochaCheckAuthenticate {
        void onAuthTokenSuccessful();

        void onAuthTokenFailure(String message);
    }
}
