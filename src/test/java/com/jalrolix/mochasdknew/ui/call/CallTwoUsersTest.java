/*
 * Places calls from AN to a Peer for BINH over LocalServers that are started once for the class.
 * The test plays the peer's side: it reads what AN sends through Peer.await and answers with
 * ReengCallPacket replies that copy the call fields from the captured offer. Each step is checked
 * in three places: the CallHandler singleton's currentCallState, the callbacks registered on the
 * SDK manager, and the call history that MessageHandlerImp reads from the database. The steps run
 * in a fixed order, because every call must reach state -1 before the next one starts and each
 * history check counts the calls made before it. The helpers are package-private, so other classes
 * in the package can share this device setup and these packet shapes.
 */
package com.jalrolix.mochasdknew.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.service.SDKCallService;

import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.common.MochaSDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Looper;

import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.core.model.CallHistory;
import com.jalrolix.core.model.LogCallModel;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.listener.ViettelCallListener;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.packet.ReengCallPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Calls between the app's user (An) and another user (Binh) on the chat library stand-in's own connection: An's
 * outgoing calls (host, inside the SDK), the host's callbacks and the call history list. Its helpers serve the other
 * call test classes of this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class CallTwoUsersTest {
    /**
     * AN is the local user who signs in with the host token, and BINH is the remote peer; each
     * number also forms the local part of a packet address.
     */
    static final String AN = "0912000001";
    static final String BINH = "0912000002";
    static final String CUONG = "0912000003";
    /**
     * Set once by startServers before any test runs, and reused by every Peer the tests create.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers are loaded from example/data.json, so a failure here fails the whole class
        // before any test runs.
        servers = DartSide.startServers("example/data.json");
    }

    /** A call packet from the peer to An, as the app's CallHandler builds one. */
    static ReengCallPacket reply(Peer peer, ReengCallPacket offer, ReengCallPacket.CallError error, CallData data) {
        ReengCallPacket p = new ReengCallPacket();
        // nanoTime gives every packet its own ID, so two replies sent in the same millisecond
        // still differ.
        p.setPacketID("p" + System.nanoTime());
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.call_rtc_2);
        // The packet is addressed to AN at the peer's host with the /reeng resource, which is the
        // address AN's connection receives on.
        p.setTo(AN + "@" + peer.host + "/reeng");
        // Caller, callee, session and video flag are copied from the offer, so the reply belongs
        // to the same call whichever side started it.
        p.setCaller(offer.getCaller());
        p.setCallee(offer.getCallee());
        p.setCallSession(offer.getCallSession());
        // Callers set either an error (ringing, connected, endCall, busyCall) or call data, and
        // pass null for the other.
        p.setCallError(error);
        p.setCallData(data);
        p.setVideoCall(offer.isVideoCall());
        p.setTimeSend(System.currentTimeMillis());
        peer.connection.sendPacket(p);
        return p;
    }


    /** The peer's offer to An, as the app's CallHandler sends one after its IQ init-call. */
    static ReengCallPacket offer(Peer peer, String session, boolean video) {
        // This builds a bare packet that holds only the fields reply copies, then lets reply
        // address it, attach the SDP with payload type 0 and send it.
        ReengCallPacket p = new ReengCallPacket();
        p.setCaller(peer.number);
        p.setCallee(AN);
        p.setCallSession(session);
        p.setVideoCall(video);
        return reply(peer, p, null, new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}"));
    }

    static final String CANDIDATE =
            "{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"sdp\":\"candidate:9 1 udp 1 127.0.0.1 9 typ relay\"}";

    /** The next call packet An sends the peer with this call error (null: call data of that type). */
    static ReengCallPacket awaitCall(Peer peer, ReengCallPacket.CallError error, String dataType) {
        // The error is compared by identity, so a null error selects only packets that carry no
        // error. Because && binds tighter than ||, a non-null dataType makes a packet without call
        // data fail the check instead of throwing.
        return peer.await(ReengCallPacket.class, p -> p.getCallError() == error
                && (dataType == null || p.getCallData() != null && dataType.equals(p.getCallData().getType())));
    }

    /** Binh's row in the call history list; the list is newest first, one row a number. */
    private static CallHistory binhRow(Callable<List<CallHistory>> history) {
        try {
            List<CallHistory> list = history.call();
            // Checks the newest-first order: each time must be no later than the one before it.
            // For example, times 30, 20, 20 pass, but 20, 30 fails at the second row.
            for (int i = 0; list != null && i < list.size(); i++) {
                if (i > 0) assertTrue(list.get(i - 1).getTime() >= list.get(i).getTime());
            }
            // Returns the first row whose friend number is BINH, or null if the list is null or
            // holds no such row.
            return list == null ? null : list.stream().filter(h -> BINH.equals(h.getFriendNumber())).findFirst().orElse(null);
        } catch (Exception e) {
            // Any failure of the callable, such as a failed database task, becomes an
            // AssertionError, so it can be thrown from inside the waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * This always throws, listing every row with its children. It is declared boolean so it can
     * end an || after a failed wait, as the history check does.
     */
    private static boolean fail(List<CallHistory> list) {
        StringBuilder b = new StringBuilder();
        for (CallHistory h : list) b.append(h).append(" children ").append(h.getListChild()).append("\n");
        throw new AssertionError(b.toString());
    }

    static Intent nextStarted(Application app, Class<?> type) {
        // The one-slot array lets the lambda keep the intent it matched.
        Intent[] found = new Intent[1];
        assertTrue(DartSide.waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Started intents for other activities are taken off the queue and dropped while
            // waiting, so later lookups never see them.
            if (i != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        }, 5_000));
        return found[0];
    }

    /** Android starts the foreground call service the app asked for. */
    static ServiceController<SDKCallService> startCallService(Application app) {
        Intent[] started = new Intent[1];
        assertTrue(DartSide.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 5_000));
        Intent intent = started[0];
        // Only the next started service is taken, and it must be the call service.
        assertEquals(SDKCallService.class.getName(), intent.getComponent().getClassName());
        // Builds the service from the same intent and runs create and then startCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(SDKCallService.class, intent).create().startCommand(0, 1);
    }

    /** The notification that matches, once it is posted. */
    static Notification posted(Application app, java.util.function.Predicate<StatusBarNotification> match) {
        Notification[] found = new Notification[1];
        assertTrue(DartSide.waitFor(() -> {
            // Every poll scans all active notifications, and the last match in the array wins.
            for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getActiveNotifications()) {
                if (match.test(n)) found[0] = n.getNotification();
            }
            return found[0] != null;
        }, 5_000));
        return found[0];
    }

    /** The call's rows in An's history for the number, newest first, as the database holds them. */
    static List<Integer> callStates(Application app, String number) throws Exception {
        MochaSDKDB db = MochaSDKDB.Companion.getInstance(app);
        List<Integer> states = new ArrayList<>();
        // The DAO query runs on a new single thread because Room refuses the main thread, and
        // get() blocks until the rows come back.
        for (Message m : Executors.newSingleThreadExecutor().submit(() -> db.messageDao().getMessageByConversation(number)).get()) {
            // Only messages of type 8 or 9 are kept, and their call states are added in the order
            // the DAO returns them.
            if (m.getMessageType() == 8 || m.getMessageType() == 9) states.add(m.getCallState());
        }
        return states;
    }

    static Application setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio, camera and notification permissions are granted up front, so the calls and their
        // notifications are not held back by permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        // The keyguard is locked, so the call screens run as they would on a locked device.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        return app;
    }

    @Test
    public void hostPlacesVoiceCallPeerAcceptsThenEnds() throws Exception {
        Application app = setUpDevice();
        DartSide dart = new DartSide();
        // Signs AN in with the host token; the call's value must be true.
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        // BINH's peer connects to the shared servers and keeps the packets AN sends it.
        Peer binh = new Peer(servers, BINH);
        CallHandler calls = CallHandler.Companion.getInstance(app);
        // A copy-on-write list is used because the callbacks may arrive on another thread while
        // the test reads the list.
        List<String> host = new CopyOnWriteArrayList<>();
        MochaSDKManager.Companion.getInstance().addCallListener(new ViettelCallListener() {
            public void onMakeCall(String userId, int callType) { host.add("make " + userId + " " + callType); }
            public void onReceivedCall(String userId, int callType) { }
            public void onStartCall(String userId, String userName, int callType) { host.add("start " + userId + " " + userName); }
            public void onCalling(String userId, String userName, int callType, long duration) { }
            public void onFinishedCall(LogCallModel model, boolean isVideoCall) {
                host.add("finished " + model.getState() + " " + model.getDirection() + " " + isVideoCall);
            }
        });

        // The SDK starts CallActivity from the host activity, and the test builds that activity
        // itself from the started intent.
        MochaSDK.openVoiceCall(dart.activity, BINH);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();

        // The first SDP packet BINH receives is AN's offer, with AN as caller and BINH as callee.
        ReengCallPacket offer = binh.await(ReengCallPacket.class, p -> p.getCallData() != null && p.getCallData().isSdp());
        assertEquals(AN, offer.getCaller());
        assertEquals(BINH, offer.getCallee());
        // Ringing goes first, and the test waits for state 180 before it sends connected.
        reply(binh, offer, ReengCallPacket.CallError.ringing, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 10_000));
        reply(binh, offer, ReengCallPacket.CallError.connected, null);
        // Binh's engine answers once An has taken the accept in (a candidate before that could be lost: see the report).
        assertTrue(DartSide.waitFor(() -> calls.currentCallState >= 198, 10_000));
        // An answer SDP with payload type 2 and one relay candidate follow, and the state must
        // then reach 200.
        reply(binh, offer, null, new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":2}"));
        reply(binh, offer, null, new CallData("candidate",
                "{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"sdp\":\"candidate:9 1 udp 1 127.0.0.1 9 typ relay\"}"));
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == 200, 20_000));
        // The make callback is the first one recorded, with callType 1 for this voice call.
        assertEquals("make " + BINH + " 1", host.get(0));
        // The start callback gives AN as userId and BINH as userName.
        assertTrue(host.toString(), DartSide.waitFor(() -> host.contains("start " + AN + " " + BINH), 5_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the call timer ticks
        // The duration must be at least 1,000 ms of the two seconds idled.
        assertTrue(calls.getTimeDurationCall() >= 1_000);
        // endCall from BINH ends the connected call, and the state returns to -1.
        reply(binh, offer, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        // The host hears of the finished call: a normal outgoing voice call.
        assertTrue(host.toString(), DartSide.waitFor(() -> host.contains("finished " + LogCallModel.STATE_NORMAL + " 0 false"), 5_000));

        // A video call from inside the SDK (chat screen, contact row, history): Binh declines -> rejected (505).
        binh.received.clear();
        CallActivity.Companion.startCallActivity(app, BINH, true, CallActivity.ACTION_CALL_INSIDE, false);
        Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
        // A null error together with data type sdp picks the new video offer.
        ReengCallPacket video = awaitCall(binh, null, "sdp");
        assertTrue(video.isVideoCall());
        reply(binh, video, ReengCallPacket.CallError.ringing, null);
        // endCall right after ringing, with no connected in between, is how BINH's decline reaches
        // AN.
        reply(binh, video, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        assertTrue(host.toString(), DartSide.waitFor(() -> host.contains("finished " + LogCallModel.STATE_REJECTED + " 0 true"), 5_000));

        // Binh is busy -> busy (500).
        binh.received.clear();
        MochaSDK.openVoiceCall(dart.activity, BINH);
        Robolectric.buildActivity(CallActivity.class, nextStarted(dart.activity.getApplication(), CallActivity.class)).setup();
        ReengCallPacket busy = awaitCall(binh, null, "sdp");
        // busyCall is sent straight after the offer, with no ringing.
        reply(binh, busy, ReengCallPacket.CallError.busyCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        assertTrue(host.toString(), DartSide.waitFor(() -> host.contains("finished " + LogCallModel.STATE_BUSY + " 0 false"), 5_000));

        // The call history: one row for Binh, the newest call (busy voice call out) on top, the older ones below it.
        MessageHandlerImp messages = MessageHandlerImp.Companion.getInstance(app);
        ExecutorService db = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        // Each call of history runs getCallHistory(99999999999L) on the single database thread and
        // blocks until the list is returned.
        Callable<List<CallHistory>> history = () -> db.submit(() -> messages.getCallHistory(99999999999L)).get();
        CallHistory[] top = new CallHistory[1];
        // Polls until BINH's row shows state 500; if the time runs out, fail prints the whole list
        // instead of a bare false.
        assertTrue(DartSide.waitFor(() -> {
            top[0] = binhRow(history);
            return top[0] != null && top[0].getCallState() == 500;
        }, 10_000) || fail(history.call()));
        assertEquals(BINH, top[0].getFriendNumber());
        // Direction 0 and type 8 are the values for the busy voice call AN placed last.
        assertEquals(0, top[0].getDirection());
        assertEquals(8, top[0].getType());
        // There is exactly one row for BINH even though three calls were made.
        assertEquals(1, history.call().stream().filter(h -> BINH.equals(h.getFriendNumber())).count());
        List<Integer> older = new ArrayList<>();
        // Each child is packed as state*10+type. For example, 5059 is state 505 with type 9, the
        // declined video call, and 5038 is state 503 with type 8.
        for (CallHistory h : top[0].getListChild()) older.add(h.getCallState() * 10 + h.getType());
        assertTrue(older.toString(), older.contains(5059) && older.contains(5038));

        // Two more calls to Binh with the list loaded: each new call heads the row and keeps the row it replaces first
        // among its children, never itself.
        CallHistory previous = top[0];
        for (int i = 0; i < 2; i++) {
            binh.received.clear();
            MochaSDK.openVoiceCall(dart.activity, BINH);
            Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
            reply(binh, awaitCall(binh, null, "sdp"), ReengCallPacket.CallError.busyCall, null);
            assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
            // A final local copy is needed so the lambda can capture it.
            CallHistory before = previous;
            // The rows are compared by reference, so this waits until the history returns a new
            // row object for BINH.
            assertTrue(DartSide.waitFor(() -> binhRow(history) != before, 10_000));
            CallHistory row = binhRow(history);
            // The replaced top row object must be the first child, and the new row must not list
            // itself.
            assertTrue(row.getListChild().get(0) == previous && !row.getListChild().contains(row));
            // The children grow by one each pass. With 2 older children, the first pass expects 3
            // and the second expects 4.
            assertEquals(older.size() + 1 + i, row.getListChild().size());
            previous = row;
        }
    }
}
