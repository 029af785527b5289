/*
 * Sets up process-wide services once, when the app process starts: onCreate stores the singleton,
 * then configures Firebase, then MochaSDK, then Logger. Firebase Remote Config feeds the
 * "ms_config_on_off_function" value into MochaSDK, both after the first fetch and on each
 * real-time update. The Firebase Messaging token reaches MochaSDK through setRegId from several
 * places: startup, a successful SDK init, and the SDK's resend request. The SDK callback pushes
 * unread counts to Dart through the channel that MainActivity stores in Utilities, and it
 * announces logout on EventBus.
 */
package com.jalrolix.citizens.hanoi;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.jalrolix.citizens.hanoi.ui.Logger;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.Set;

public class Application extends FlutterApplication implements PluginRegistry.PluginRegistrantCallback {

    /**
     * Assigned in onCreate and null before then. Utilities.getSharePreference reaches
     * SharedPreferences through it, so nothing that reads SDK settings may run before onCreate.
     */
    public static Application instance;
    public static Application getInstance(){
        return instance;
    }
    /**
     * Same channel name that MainActivity uses to open the MochaSDK bridge to Dart.
     */
    public final String MOCHA_CHANNEL = "mocha.sdk.jalrolix.com/call-platform";


    /**
     * initializeApp comes first because the getInstance calls below rely on the default Firebase
     * app already existing.
     */
    public static void initFirebase(android.app.Application application) {
        FirebaseApp.initializeApp(application);
        FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(true);

        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);

        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setFetchTimeoutInSeconds(60L);
        // 60 * 10 = 600 seconds, so a fetchAndActivate within ten minutes of the last successful
        // fetch is served from the cache instead of the network.
        builder.setMinimumFetchIntervalInSeconds(60 * 10);
        FirebaseRemoteConfigSettings configSettings = builder.build();

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);

        // The key is read whether or not the fetch succeeded, so on failure the previously
        // activated value is used. It is forwarded only when getAll reports the key, which keeps
        // an absent key from overwriting the SDK setting.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
            }
            FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance();
            Map<String, FirebaseRemoteConfigValue> all = remote.getAll();
            if (all.containsKey("ms_config_on_off_function")) {
                MochaSDK.setConfigOnOffFunction(remote.getString("ms_config_on_off_function"));
            }
        });


        // On each real-time update the new values are fetched and activated first, because
        // getString returns only activated values. The key is forwarded only if it is among the
        // keys this update changed.
        FirebaseRemoteConfig.getInstance().addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(@NotNull ConfigUpdate configUpdate) {
                Set<String> updatedKeys = configUpdate.getUpdatedKeys();
                FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
                    if (updatedKeys.contains("ms_config_on_off_function")) {
                        MochaSDK.setConfigOnOffFunction(FirebaseRemoteConfig.getInstance().getString("ms_config_on_off_function"));
                    }
                });
            }

            @Override
            public void onError(@NotNull FirebaseRemoteConfigException e) {

            }
        });

        // The token is forwarded only on success; on failure the registration id stays unset until
        // a later callback supplies one.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    MochaSDK.setRegId(task.getResult());
                }
            }
        });
    }


    /**
     * Every setter runs before initSDK so the SDK starts with the full configuration. Host,
     * country and language come from SharedPreferences with built-in defaults; for example, with
     * no SDK_LANGUAGE_CODE stored the language is "vi".
     */
    public static void initMochaSdk(android.app.Application application) {
        MochaSDK.setHost(Utilities.getHost());
        MochaSDK.loadTotalUnreadMessage();
        MochaSDK.setSchemeApp("cdtd");
        MochaSDK.setCountryCode(Utilities.getCountryCode());
        MochaSDK.setLanguageCode(Utilities.getLanguageCode());
        MochaSDK.setApplicationName("iHanoi");
        MochaSDK.setFileAuthor("com.jalrolix.citizens.hanoi.FileProvider");
        MochaSDK.setIconApplication(R.mipmap.ic_launcher);
        MochaSDK.setIconNotification(R.drawable.ic_sontay_gf);
        MochaSDK.setUseContact(true);
        MochaSDK.setSecureFile(true);

        // Registered before initSDK, so no SDK event arrives before a handler is in place.
        MochaSDK.setSDKCallback(new MochaSDKManager.SDKCallback() {
            @Override
            public void onChangeTotalUnreadMessage(int total) {
                // The channel is set only by MainActivity.configureFlutterEngine, so this callback
                // skips the update until that has run.
                if (Utilities.getMochaChannel() != null) {
                    Utilities.getMochaChannel().invokeMethod("get_unread_count", total);
                }
            }

            // When the SDK asks, a fresh token is fetched and sent, using the same success-only
            // rule as at startup.
            @Override
            public void onResendRegistration() {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            MochaSDK.setRegId(task.getResult());
                        }
                    }
                });
            }

            // Posted as sticky, so a subscriber that registers after the logout still receives the
            // latest event. The msisdn is left empty.
            @Override
            public void onLogout() {
                EventBus.getDefault().postSticky(new LogoutEvent(""));
            }
        });
        // The push token is sent only when init reports true; a false result or a failure does
        // nothing.
        MochaSDK.initSDK(application, new MochaSDKManager.Listener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (task.isSuccessful()) {
                                MochaSDK.setRegId(task.getResult());
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorMessage, Throwable error) {

            }
        });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initFirebase(this);
        initMochaSdk(this);
        Logger.init();
    }

    @Override
    public void registerWith(PluginRegistry registry) {
        FirebaseCloudMessagingPlugin.registerWith(registry);
    }

}
