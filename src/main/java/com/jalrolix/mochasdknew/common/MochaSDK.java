/*
 * A static facade that the host app calls to configure and drive the chat SDK. Nearly every method
 * forwards to the MochaSDKManager singleton. initSDK must come first because it hands the manager
 * the application context. setConfigOnOffFunction and setWhitelistUsersCreateGroup throw
 * NullPointerException when that context is missing. The string setters replace null with "". The
 * open, registration and notification calls catch and print exceptions, so a failure there never
 * reaches the host app.
 */
package com.jalrolix.mochasdknew.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bigzun.utilcode.util.GsonUtils;
import com.bigzun.utilcode.util.Utils;
import com.jalrolix.mochasdknew.BuildConfig;
import com.jalrolix.mochasdknew.listener.ViettelAuthListener;
import com.jalrolix.mochasdknew.model.event.StopCallEvent;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.util.DimensionValue;
import com.jalrolix.mochasdknew.util.ExtensionsKt;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Holds only static entry points. The private constructor stops instances from being created.
 */
public final class MochaSDK {
    private MochaSDK() {
    }

    /**
     * Used where a setting is written to SettingHandler. A null context means initSDK has not
     * stored the application yet, and the message tells the caller so.
     */
    private static void checkRequireContext(Context context) {
        Objects.requireNonNull(context, "Need call \"MochaSDK.initSDK\" function with param application!");
    }

    public static void setUseContact(boolean isUseContact) {
        MochaSDKManager.Companion.getInstance().setUseContact(isUseContact);
    }

    public static void setIconNotification(int icNotification) {
        MochaSDKManager.Companion.getInstance().setIcNotification(icNotification);
    }

    public static void setIconApplication(int icApplication) {
        MochaSDKManager.Companion.getInstance().setIcApplication(icApplication);
    }

    public static void setFileAuthor(String fileAuthor) {
        // Null becomes "" so the manager never receives null from this setter. The host, country
        // code, scheme and application name setters follow the same rule.
        fileAuthor = fileAuthor == null ? "" : fileAuthor;
        MochaSDKManager.Companion.getInstance().setFileAuthor(fileAuthor);
    }

    public static void setApplicationName(String applicationName) {
        applicationName = applicationName == null ? "" : applicationName;
        MochaSDKManager.Companion.getInstance().setApplicationName(applicationName);
    }

    public static void setEnableLog(boolean enableLog) {
        MochaSDKManager.Companion.getInstance().setEnableLog(enableLog);
    }

    public static void setSecureFile(boolean isSecureFile) {
        MochaSDKManager.Companion.getInstance().setSecureFile(isSecureFile);
    }

    public static void setHost(String host) {
        host = host == null ? "" : host;
        MochaSDKManager.Companion.getInstance().setHost(host);
    }

    public static void setCountryCode(String countryCode) {
        countryCode = countryCode == null ? "" : countryCode;
        MochaSDKManager.Companion.getInstance().setCountryCode(countryCode);
    }

    public static void setSchemeApp(String schemeApp) {
        schemeApp = schemeApp == null ? "" : schemeApp;
        MochaSDKManager.Companion.getInstance().setSchemeApp(schemeApp);
    }

    /**
     * Hàm custom ẩn hiện các chức năng của mocha
     */
    public static void setConfigOnOffFunction(String hideShowFunction) {
        // Context is null until initSDK has run. The check below turns that into an explicit
        // NullPointerException.
        Context context = MochaSDKManager.Companion.getInstance().getContext();
        checkRequireContext(context);
        //noinspection CheckResult
        SettingHandler.Companion.getInstance(context).saveValue("ms_config_on_off_function", hideShowFunction);
    }

    public static void setSDKCallback(MochaSDKManager.SDKCallback callback) {
        MochaSDKManager.Companion.getInstance().setSdkCallback(callback);
    }

    public static void initSDK(Application application, MochaSDKManager.Listener<Boolean> listener) {
        // Fails before any global utility is initialised, so a null application leaves no partial
        // state behind.
        Objects.requireNonNull(application, "The application must not be null!");
        Utils.init(application);

        // DimensionValue needs its context set before initValue computes its values.
        DimensionValue.INSTANCE.setContext(application);
        DimensionValue.INSTANCE.initValue();


        // The listener receives the Boolean result from the manager's initialisation.
        MochaSDKManager.Companion.getInstance().checkAndInit(application, listener);
    }

    public static boolean isValidUser() {
        return MochaSDKManager.Companion.getInstance().isValidUser();
    }

    public static void checkAuthenticate(String token, ViettelAuthListener listener) {
        MochaSDKManager.Companion.getInstance().checkToken(token, listener);
    }

    /**
     * Registration errors are printed and swallowed. The listener is passed through for the
     * manager to call.
     */
    public static void setRegId(String token, MochaSDKManager.Listener<Object> listener) {
        try {
            MochaSDKManager.Companion.getInstance().registerRegId(token, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, but with no listener.
     */
    public static void setRegId(String token) {
        try {
            MochaSDKManager.Companion.getInstance().registerRegId(token, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the manager's answer on whether it handled the push data. It returns false if the
     * manager throws.
     */
    public static boolean consumeFCMNotification(Map<String, String> data) {
        try {
            return MochaSDKManager.Companion.getInstance().consumeFCMNotification(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs the user out of the SDK on a background thread.
     */
    public static void logout() {
        try {
            // Each call starts a new thread. Errors from logout(true) are printed inside that
            // thread.
            Runnable runnable = () -> {
                try {
                    MochaSDKManager.Companion.getInstance().logout(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openDeepLinkGroupInvite(Activity activity, String groupInviteDeeplink) {
        // Does nothing for a dead activity or an empty link.
        if (ExtensionsKt.isNotAlive(activity) || TextUtils.isEmpty(groupInviteDeeplink)) {
            return;
        }
        // The integer action and the link travel to MainChatActivity as intent extras under
        // "action_key" and "data".
        Intent openDeeplinkInviteGroup = new Intent(activity, MainChatActivity.class);
        openDeeplinkInviteGroup.putExtra("action_key", 3);
        openDeeplinkInviteGroup.putExtra("data", groupInviteDeeplink);
        activity.startActivity(openDeeplinkInviteGroup);
    }

    public static void openHomeInboxChat(Activity activity) {
        try {
            MochaSDKManager.Companion.getInstance().start(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openChat(Activity activity, String msisdn) {
        try {
            // An empty display name is passed. The three-argument overloads let the caller supply
            // one.
            MochaSDKManager.Companion.getInstance().openChatFromApp(activity, msisdn, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openVoiceCall(Activity activity, String msisdn) {
        try {
            // The final false selects a voice call. openVideoCall passes true.
            MochaSDKManager.Companion.getInstance().openCallFromApp(activity, msisdn, "", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openVideoCall(Activity activity, String msisdn) {
        try {
            MochaSDKManager.Companion.getInstance().openCallFromApp(activity, msisdn, "", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopCall() {
        try {
            // A sticky post is kept by EventBus, so a subscriber that registers after this call
            // still receives the stop event.
            EventBus.getDefault().postSticky(new StopCallEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLanguageCode(String languageCode) {
        // When the build flag is off, the language setting is ignored entirely.
        if (BuildConfig.ENABLE_MULTI_LANGUAGE) {
            boolean check = false;
            if (!TextUtils.isEmpty(languageCode)) {
                try {
                    // Codes are checked against a fixed JSON list parsed on each call. "en" is
                    // kept, while "fr", "" or null fall back to "vi".
                    JSONArray supportedLanguages = new JSONArray("[\"en\",\"vi\"]");
                    for (int i = 0; i < supportedLanguages.length(); i++) {
                        if (languageCode.equals(supportedLanguages.getString(i))) {
                            check = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            languageCode = check ? languageCode : "vi";
            MochaSDKManager.Companion.getInstance().setLanguageCode(languageCode);
            // The locale is reloaded right after the code changes so the new language takes
            // effect.
            MochaSDKManager.Companion.getInstance().reloadConfigLocale(false);
        }
    }

    public static void openChat(Activity activity, String msisdn, String name) {
        try {
            MochaSDKManager.Companion.getInstance().openChatFromApp(activity, msisdn, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openVoiceCall(Activity activity, String msisdn, String name) {
        try {
            MochaSDKManager.Companion.getInstance().openCallFromApp(activity, msisdn, name, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openVideoCall(Activity activity, String msisdn, String name) {
        try {
            MochaSDKManager.Companion.getInstance().openCallFromApp(activity, msisdn, name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentLanguageCode(String languageCode) {
        MochaSDKManager.Companion.getInstance().setLanguageCodeInApp(languageCode);
    }

    public static void setAutoReloadLocale(boolean enable) {
        MochaSDKManager.Companion.getInstance().setAutoReloadLocale(enable);
    }

    public static void setDefaultLocationOnMap(double lat, double lng) {
        MochaSDKManager.Companion.getInstance().setDefaultLocationOnMap(lat, lng);
    }

    public static void setWhitelistUsersCreateGroup(ArrayList<String> listPhoneNumber){
        Context context = MochaSDKManager.Companion.getInstance().getContext();
        checkRequireContext(context);
        // The phone list is stored as a Gson JSON string under a fixed settings key. It therefore
        // has to be parsed back from JSON when read.
        SettingHandler.Companion.getInstance(context).saveValue("ms_config_whitelist_users_create_group",GsonUtils.toJson(listPhoneNumber));
    }

    public static void loadTotalUnreadMessage() {
        // Nothing is reported when the host has not set a callback.
        if (MochaSDKManager.Companion.getInstance().getSdkCallback() == null){
            return;
        }
        if (MochaSDK.isValidUser()) {
            MochaSDKManager.Companion.getInstance().loadTotalUnreadMessage();
        } else {
            // Users who are not valid get a total of zero through the callback, without asking the
            // manager to count.
            MochaSDKManager.Companion.getInstance().getSdkCallback().onChangeTotalUnreadMessage(0);
        }
    }

}
