package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.mochasdknew.common.MochaSDK;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MochaSDK.setRegId after the host logged a user in: the push id is stored for that user on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrationTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void setRegIdStoresThePushIdForTheUser() {
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-binh")).value);

        MochaSDK.setRegId("push-id-of-binh");
        assertTrue(DartSide.waitFor(() -> "push-id-of-binh".equals(servers.store.user("0912000002").regId), 10_000));
    }
}
