/*
 * Sends init_user through DartSide against local servers loaded once from the example data file,
 * first with an unknown token and then with a user's token, and checks the SDK's state after each.
 * The failing call comes first, so isValidUser is seen false before any login. After the good
 * login, the account number, the URL config's chat and REST addresses, the XMPP authentication and
 * the server's record of that user must all agree with the store.
 */
package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ReengAccountHandler;
import com.jalrolix.core.utils.UrlConfigHelper;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.mochasdknew.common.MochaSDK;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** init_user from the Dart side against the servers' replacements: a user's token logs in, an unknown one doesn't. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostLoginTest {

    /**
     * Kept so the test can read users and addresses from the servers' store.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void initUserLogsInWithAUsersTokenOnly() {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();

        assertEquals(false, dart.mocha("init_user", Map.of("token", "no-such-token")).value);
        assertFalse(MochaSDK.isValidUser());

        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        assertTrue(MochaSDK.isValidUser());
        Store.User an = servers.store.user("0912000001");
        assertEquals("0912000001", ReengAccountHandler.getInstance(app).getReengAccount().getNumber());
        assertEquals(servers.store.chatAddress, UrlConfigHelper.Companion.getInstance(app).getFullDomainMsg());
        assertEquals(servers.store.restBase, UrlConfigHelper.Companion.getInstance(app).getDomainImageV1());
        assertTrue(XMPPManager.Companion.getInstance(app).isAuthenticated());
        // The store's online flag is polled for up to ten seconds, as it may be set after
        // init_user returns.
        assertTrue(DartSide.waitFor(() -> an.online, 10_000));
        // The chat login's session token is the key of the account's encrypted REST data.
        assertEquals(an.sessionToken, ReengAccountHandler.getInstance(app).getToken());
    }
}
