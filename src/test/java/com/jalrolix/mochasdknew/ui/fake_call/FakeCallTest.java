package com.jalrolix.mochasdknew.ui.fake_call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.service.SDKCallService;

import java.time.Duration;
import java.util.Map;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A fake call from an official account (its push stands in as another user's connection): the screen rings with the
 * Answer/Decline notification, An answers and ends it, then declines the next one from the notification; the account
 * gets the code's replies ("1" answered, "2" ended after talking, "0" declined).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class FakeCallTest {
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    private static void fakeCall(Peer official, String id) {
        ReengMessagePacket p = new ReengMessagePacket();
        p.setPacketID("f" + System.nanoTime());
        p.setType(ReengMessagePacket.Type.offical);
        p.setSubType(ReengMessagePacket.SubType.fake_call);
        p.setTo("0912000001@" + official.host + "/reeng");
        p.setFakeCallId(id);
        p.setFakeCallName("Hotline");
        p.setFakeCallAudio("http://127.0.0.1:9/voice.mp3");
        p.setFakeCallAction("call");
        p.setTimeSend(System.currentTimeMillis());
        official.connection.sendPacket(p);
    }

    /** The official account's backend gets this reply to the fake call. */
    private static void awaitReply(String id, String action) {
        if (!DartSide.waitFor(() -> servers.store.toOfficial.stream().anyMatch(
                m -> id.equals(m.getFakeCallId()) && action.equals(m.getFakeCallAction())), 10_000)) {
            throw new AssertionError(id + " " + action + ": " + servers.store.toOfficial.stream()
                    .map(m -> m.getFakeCallId() + " " + m.getFakeCallAction()).collect(java.util.stream.Collectors.toList()));
        }
    }

    /** Android creates the call service the app started (it stops itself: there is no conversation to show). */
    private static void startService(Application app) {
        Intent[] service = new Intent[1];
        assertTrue(DartSide.waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null, 5_000));
        assertEquals(SDKCallService.class.getName(), service[0].getComponent().getClassName());
        Robolectric.buildService(SDKCallService.class, service[0]).create().startCommand(0, 1);
    }

    private static Notification ringing(Application app) {
        Notification[] found = new Notification[1];
        assertTrue(DartSide.waitFor(() -> {
            for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getActiveNotifications()) {
                if (n.getId() == -10 && n.getNotification().actions != null && n.getNotification().actions.length == 2) {
                    found[0] = n.getNotification();
                }
            }
            return found[0] != null;
        }, 5_000));
        return found[0];
    }

    @Test
    public void fakeCallRingsIsAnsweredEndedThenDeclinedFromNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer official = new Peer(servers, "0912000002");
        CallHandler calls = CallHandler.Companion.getInstance(app);

        // It rings: the fake-call screen opens in the ringing state, the service shows Answer/Decline.
        fakeCall(official, "fc-1");
        Intent[] started = new Intent[1];
        assertTrue(DartSide.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5_000));
        assertEquals(FakeCallActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(180, calls.currentCallState);
        startService(app);
        ringing(app);

        // Answered on the screen: the call runs (200) and the account hears "1"; ended after talking: "2".
        FakeCallActivity screen = Robolectric.buildActivity(FakeCallActivity.class, started[0]).setup().get();
        screen.findViewById(R.id.icAnswerCall).performClick();
        assertEquals(200, calls.currentCallState);
        awaitReply("fc-1", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the call timer ticks
        screen.findViewById(R.id.icCancelCall).performClick();
        awaitReply("fc-1", "2");
        assertEquals(-1, calls.currentCallState);
        assertTrue(!calls.isExistCall());

        // The next one is declined from the notification: the account hears "0", the call is over.
        fakeCall(official, "fc-2");
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 5_000));
        startService(app);
        ringing(app).actions[1].actionIntent.send();
        awaitReply("fc-2", "0");
        assertTrue(DartSide.waitFor(() -> !calls.isExistCall(), 5_000));

        // Back twice while it rings ends it, as the screen's hint says: the account hears "0".
        while (shadowOf(app).getNextStartedActivity() != null) ;
        fakeCall(official, "fc-3");
        assertTrue(DartSide.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5_000));
        FakeCallActivity again = Robolectric.buildActivity(FakeCallActivity.class, started[0]).setup().get();
        again.onBackPressed();
        again.onBackPressed();
        awaitReply("fc-3", "0");
    }
}
