package com.jalrolix.mochasdknew.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.citizens.hanoi.LogoutEvent;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.webview.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * LoginActivity: number and terms enable Continue, the code is requested, offline and wrong codes are refused, the right
 * one logs in; then the host's other SDK calls: the web view, pushes, a stored user's check and the server's 401.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginByCodeTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void numberTermsCodeAndLogin() {
        // A number the server does not know: no code, and the screen says so.
        LoginActivity unknown = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) unknown.findViewById(R.id.edtPhone)).setText("0912000009");
        ((CheckBox) unknown.findViewById(R.id.cbTerm)).setChecked(true);
        unknown.findViewById(R.id.btnContinue).performClick();
        String failed = unknown.getString(R.string.ms_get_otp_error);
        assertTrue(DartSide.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10_000));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View phone = login.findViewById(R.id.edtPhone);
        View cont = login.findViewById(R.id.btnContinue);
        assertFalse(cont.isEnabled());
        ((EditText) phone).setText("0912000002");
        assertFalse(cont.isEnabled());
        ((CheckBox) login.findViewById(R.id.cbTerm)).setChecked(true);
        assertTrue(cont.isEnabled());
        // The terms link opens the terms page in the browser.
        login.findViewById(R.id.tvAgreeTerm).performClick();
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://chatapp.example", terms.getDataString());
        cont.performClick();
        Store.User binh = servers.store.user("0912000002");
        String sent = login.getString(R.string.ms_otp_was_sent_to_you);
        assertTrue(DartSide.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertNotNull(binh.otp);
        TextView resend = login.findViewById(R.id.tvResendOtp);
        assertTrue(DartSide.waitFor(() -> resend.getText().toString().contains("00:5"), 3_000));

        EditText otp = login.findViewById(R.id.editOtp);
        TextView error = login.findViewById(R.id.tvError);
        ConnectivityManager network = login.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        otp.setText("123456");
        assertEquals(login.getString(R.string.ms_no_internet_connection), error.getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);

        otp.setText(binh.otp.equals("000000") ? "111111" : "000000");
        assertTrue(DartSide.waitFor(() -> error.getVisibility() == View.VISIBLE, 15_000));
        assertEquals(login.getString(R.string.ms_otp_not_valid), error.getText().toString());

        otp.setText(binh.otp);
        Intent[] started = new Intent[1];
        assertTrue(DartSide.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null, 15_000));
        assertEquals(MainChatActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(MochaSDK.isValidUser());
        assertTrue(binh.online);

        // The SDK's web view: the page is loaded with the account's uuid; reload loads it again.
        androidx.fragment.app.FragmentActivity app = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        String page = servers.store.restBase + "/page";
        MochaSDKManager.Companion.getInstance().openWebView(app, page);
        Intent web = shadowOf(app).getNextStartedActivity();
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        android.webkit.WebView webView = browser.findViewById(R.id.webView);
        String loaded = page + "?uuid=" + binh.uuid;
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
        assertEquals(binh.uuid, shadowOf(webView).getLastAdditionalHttpHeaders().get("uuid"));
        assertEquals(loaded, ((TextView) browser.findViewById(R.id.tvTitle)).getText().toString());
        webView.loadUrl("about:blank");
        browser.findViewById(R.id.btnReload).performClick();
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

        // A push for this host brings a dropped connection back; one for another host is left to the host app.
        XMPPManager xmpp = XMPPManager.Companion.getInstance(login);
        xmpp.manualDisconnect(false, false);
        assertTrue(DartSide.waitFor(() -> !binh.online, 10_000));
        assertFalse(MochaSDK.consumeFCMNotification(Map.of("host", "another-app")));
        String host = MochaSDKManager.Companion.getInstance().getHost();
        assertTrue(MochaSDK.consumeFCMNotification(Map.of("host", host)));
        assertTrue(DartSide.waitFor(() -> binh.online, 10_000));
        // A new-user push looks the number up and notifies.
        NotificationManager notifications = login.getSystemService(NotificationManager.class);
        MochaSDK.consumeFCMNotification(Map.of("host", host, "content",
                "{\"code\":\"202\",\"newuser\":\"0912000003@" + host + "\",\"content\":\"Cuong joined\"}"));
        assertTrue(DartSide.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> "Cuong joined".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 10_000));

        // A stored user is checked by connecting with the stored token; a token the server no longer knows (401)
        // logs the user out through the SDK callback: the host's LogoutEvent.
        xmpp.manualDisconnect(false, false);
        binh.sessionToken = "revoked";
        EventBus.getDefault().removeStickyEvent(LogoutEvent.class);
        MochaSDK.checkAuthenticate("host-token-binh", null);
        assertTrue(DartSide.waitFor(() -> EventBus.getDefault().getStickyEvent(LogoutEvent.class) != null, 10_000));
        assertFalse(MochaSDK.isValidUser());
    }
}
