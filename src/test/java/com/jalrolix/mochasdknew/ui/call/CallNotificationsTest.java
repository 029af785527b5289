package com.jalrolix.mochasdknew.ui.call;

import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.AN;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.BINH;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.CANDIDATE;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.awaitCall;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.callStates;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.nextStarted;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.offer;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.posted;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.reply;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.setUpDevice;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.startCallService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.service.SDKCallService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.packet.ReengCallPacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Incoming calls that An handles from the call notifications, the peer's request to turn video on, a missed call with
 * "call again", and the ring time left. One test: the SDK's singletons keep the Application of the first test that
 * made them, and what they start through it is not recorded for a later test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class CallNotificationsTest {
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** Binh's offer to An that the server stamped delayMs after Binh sent it. */
    private static void delayedOffer(Peer peer, String session, long delayMs) {
        ReengCallPacket p = new ReengCallPacket();
        p.setPacketID("p" + System.nanoTime());
        p.setType(ReengCallPacket.Type.chat);
        p.setSubType(ReengCallPacket.SubType.call_rtc_2);
        p.setTo(AN + "@" + peer.host + "/reeng");
        p.setCaller(peer.number);
        p.setCallee(AN);
        p.setCallSession(session);
        p.setCallData(new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}"));
        long now = System.currentTimeMillis();
        p.setTimeSend(now - delayMs);
        p.setTimeReceive(now);
        peer.connection.sendPacket(p);
    }

    private static List<Integer> states(Application app, String number) {
        try {
            return callStates(app, number);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void incomingCallsFromNotificationsVideoRequestMissedCallAndRingTime() throws Exception {
        Application app = setUpDevice();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer binh = new Peer(servers, BINH);
        CallHandler calls = CallHandler.Companion.getInstance(app);

        // Binh calls; An answers from the notification's Answer action: the screen opens answering, the call connects.
        ReengCallPacket offer = offer(binh, "s-n-1", false);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
        ServiceController<SDKCallService> service = startCallService(app);
        Notification ringing = posted(app, n -> n.getId() == 1_000_000 && n.getNotification().actions != null
                && n.getNotification().actions.length == 2);
        ringing.actions[0].actionIntent.send(); // Answer
        Intent answer = nextStarted(app, CallActivity.class);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, answer).setup().get();
        awaitCall(binh, ReengCallPacket.CallError.connected, null);
        reply(binh, offer, null, new CallData("candidate", CANDIDATE));
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == 200, 10_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the call timer ticks

        // Binh asks to turn video on; An declines with the end button: Binh hears no, the call goes on.
        reply(binh, offer, ReengCallPacket.CallError.videoEnable, null);
        assertTrue(DartSide.waitFor(() -> screen.findViewById(R.id.icAnswerCall).isShown(), 5_000)); // the screen took the request
        screen.findViewById(R.id.icCancelCall).performClick();
        awaitCall(binh, ReengCallPacket.CallError.videoDisable, null);
        assertEquals(200, calls.currentCallState);
        assertTrue(!calls.isEnableVideoCall());
        // He asks again; An accepts with the answer button: video goes on at both ends.
        reply(binh, offer, ReengCallPacket.CallError.videoEnable, null);
        assertTrue(DartSide.waitFor(() -> screen.findViewById(R.id.icAnswerCall).isShown(), 5_000)); // the screen took the request
        screen.findViewById(R.id.icAnswerCall).performClick();
        awaitCall(binh, ReengCallPacket.CallError.videoEnable, null);
        assertTrue(calls.isEnableVideoCall());

        // An ends the call from the call notification (its one action, End): Binh gets endCall, a connected call (503).
        Notification ongoing = posted(app, n -> n.getId() == 1_000_000 && n.getNotification().actions != null
                && n.getNotification().actions.length == 1);
        ongoing.actions[0].actionIntent.send();
        awaitCall(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        service.destroy();
        java.lang.ref.WeakReference<SDKCallService> ended = new java.lang.ref.WeakReference<>(service.get());

        // Binh calls again; An declines from the notification: Binh gets endCall, An's record is rejected (505).
        binh.received.clear();
        offer = offer(binh, "s-n-2", false);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        service = startCallService(app);
        ringing = posted(app, n -> n.getId() == 1_000_000 && n.getNotification().actions != null
                && n.getNotification().actions.length == 2);
        ringing.actions[1].actionIntent.send(); // Decline
        awaitCall(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        service.destroy();
        // Nothing keeps a stopped call service: the first one is gone once memory is collected.
        assertTrue(DartSide.waitFor(() -> {
            System.gc();
            return ended.get() == null;
        }, 5_000));

        // Binh calls and hangs up first: a missed call (502) with its notification; "call again" calls Binh.
        binh.received.clear();
        offer = offer(binh, "s-n-3", true);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        reply(binh, offer, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        Notification missed = posted(app, n -> "miss_call".equals(n.getTag()));
        while (shadowOf(app).getNextStartedActivity() != null) { } // the ringing screen's start, left behind
        missed.actions[0].actionIntent.send();
        Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
        ReengCallPacket again = awaitCall(binh, null, "sdp");
        assertEquals(AN, again.getCaller());
        assertTrue(again.isVideoCall());
        reply(binh, again, ReengCallPacket.CallError.busyCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        // An's records for Binh, oldest first: connected (503), rejected (505), missed (502), busy (500).
        assertTrue(DartSide.waitFor(() -> states(app, BINH).size() == 4, 5_000));
        assertEquals(List.of(503, 505, 502, 500), states(app, BINH));

        // Ring time left: an offer that spent 59.3 s on the way rings for what is left of the 60 s, then times out:
        // Binh gets timeOut, An a missed call. One that spent 59.8 s (under 0.5 s left) never rings: a missed call.
        binh.received.clear();
        delayedOffer(binh, "s-late-1", 59_300);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        awaitCall(binh, ReengCallPacket.CallError.timeOut, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1 && states(app, BINH).size() == 5, 5_000));
        delayedOffer(binh, "s-late-2", 59_800);
        assertTrue(DartSide.waitFor(() -> states(app, BINH).size() == 6, 5_000));
        assertEquals(List.of(502, 502), states(app, BINH).subList(4, 6));
        assertEquals(-1, calls.currentCallState);
        assertEquals(1, binh.received.stream().filter(p -> p instanceof ReengCallPacket
                && ((ReengCallPacket) p).getCallError() == ReengCallPacket.CallError.ringing).count());
    }
}
