package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.mochasdknew.common.SettingHandler;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start with the servers' replacements: Remote Config's switches of the data file reach the SDK
 * (Application.initFirebase), and after the host logs a user in, the push id the start got is stored for that user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrationTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void theStartForwardsTheSwitchesAndRegistersThePushIdAtLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DartSide dart = new DartSide();
        SettingHandler settings = SettingHandler.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(settings::isEnableHoroscope, 10_000));
        assertEquals("1", settings.getConfigEnableCreateGroup());
        assertTrue(DartSide.waitFor(() -> servers.store.pushTokens.size() == 1, 10_000));
        String pushId = servers.store.pushTokens.values().iterator().next();

        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-binh")).value);
        assertTrue(DartSide.waitFor(() -> pushId.equals(servers.store.user("0912000002").regId), 10_000));
        assertEquals(1, servers.store.pushTokens.size());
    }
}
