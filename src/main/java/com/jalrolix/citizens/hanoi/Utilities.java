/*
 * Static helpers shared by Application and MainActivity. They cover token login through MochaSDK,
 * toasts shown on the UI thread, and SDK settings read from the private "app_setting"
 * SharedPreferences with defaults. The class also holds the Mocha MethodChannel, which
 * MainActivity sets and Application's SDK callback reads.
 */
package com.jalrolix.citizens.hanoi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.listener.ViettelAuthListener;

import io.flutter.plugin.common.MethodChannel;

public class Utilities {
    /**
     * Null until MainActivity.configureFlutterEngine sets it, so readers must null-check it.
     */
    public static MethodChannel mochaChannel;
    public static void checkAuthenticate(String token, MainActivity.MochaCheckAuthenticate listener) {
        // On success the push token is refreshed in the background, and the listener is told at
        // once without waiting for the token. On failure only errorMessage is passed on and
        // errorCode is dropped. A null listener is allowed and simply receives nothing.
        MochaSDK.checkAuthenticate(token, new ViettelAuthListener() {
            public void onProcessing() {
            }

            @Override
            public void onLoginSuccess(String user) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            MochaSDK.setRegId(task.getResult());
                        }
                    }
                });
                if (listener != null)
                    listener.onAuthTokenSuccessful();
            }

            @Override
            public void onLoginFailure(int errorCode, String errorMessage) {
                if (listener != null)
                    listener.onAuthTokenFailure(errorMessage);
            }
        });
    }

    public static void showToast(Context context, String message) {
        // Shows nothing unless the context is an Activity, because the toast goes through
        // runOnUiThread below.
        runOnUiThread(context, () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static void runOnUiThread(Context context, Runnable r) {
        // Only an Activity can post to its UI thread here; any other Context silently drops the
        // runnable.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {
                activity.runOnUiThread(r);
            }
        }
    }

    /**
     * Precondition: Application.onCreate must have set the instance, or this call throws a
     * NullPointerException.
     */
    public static SharedPreferences getSharePreference() {
        return Application.getInstance().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
    }

    public static String getHost() {
        return getSharePreference().getString("SDK_HOST", "fbfizcuums");
    }

    /**
     * Each settings getter returns its default when the key is absent; for example, with no
     * SDK_COUNTRY_CODE stored this returns "VN".
     */
    public static String getCountryCode() {
        return getSharePreference().getString("SDK_COUNTRY_CODE", "VN");
    }

    public static String getLanguageCode() {
        return getSharePreference().getString("SDK_LANGUAGE_CODE", "vi");
    }

    public static MethodChannel getMochaChannel() {
        return mochaChannel;
    }

    public static void setMochaChannel(MethodChannel mochaChannel) {
        Utilities.mochaChannel = mochaChannel;
    }
}
