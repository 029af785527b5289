/*
 * Logs the host user in through open_inbox_chat, builds the MainChatActivity it started, and
 * checks that MainFragment fills the container. A peer then sends two texts, and the test waits
 * until the app pushes get_unread_count 2 to Dart, first on its own and again after
 * load_unread_count. Finally, log_out must clear the SDK user and mark the user offline on the
 * server replacement.
 */
package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.main.MainFragment;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** open_inbox_chat logs in and opens the inbox; load_unread_count answers with the real count; log_out ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostInboxTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void inboxOpensCountsUnreadAndLogsOut() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("open_inbox_chat", Map.of("token", "host-token-an")).value);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), started.getComponent().getClassName());
        MainChatActivity inbox = Robolectric.buildActivity(MainChatActivity.class, started).setup().get();
        // The condition never holds, so this runs pending main-thread work for the full 200 ms
        // before the container is read.
        DartSide.waitFor(() -> false, 200);
        Fragment shown = inbox.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        assertTrue(String.valueOf(shown), shown instanceof MainFragment);

        Peer cuong = new Peer(servers, "0912000003");
        cuong.sendText("0912000001", "Hello");
        cuong.sendText("0912000001", "Are you there?");
        String channel = dart.activity.MOCHA_CHANNEL;
        String twoUnread = channel + " get_unread_count 2";
        assertTrue(dart.toDart.toString(), DartSide.waitFor(() -> dart.toDart.contains(twoUnread), 15_000));
        // Cleared so the next wait can only succeed on a count pushed after load_unread_count.
        dart.toDart.clear();
        // With a timeout of 0, waitFor checks once and returns, so answered being true shows the
        // reply arrived inside the call. The count itself comes later as a separate push.
        assertTrue(dart.call(channel, "load_unread_count", null, 0).answered); // the Dart future completes
        assertTrue(dart.toDart.toString(), DartSide.waitFor(() -> dart.toDart.contains(twoUnread), 10_000));

        Store.User an = servers.store.user("0912000001");
        assertTrue(an.online);
        assertTrue(dart.call(channel, "log_out", null, 0).answered);
        // The log_out reply comes at once, but the logout finishes asynchronously, so the test
        // waits for both the SDK's state and the server's view of the user.
        assertTrue(DartSide.waitFor(() -> !MochaSDK.isValidUser() && !an.online, 10_000));
    }
}
