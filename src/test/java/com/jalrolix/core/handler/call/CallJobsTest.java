/*
 * Tests the SDK's call handling without a network. The first test builds call_rtc_2 packets with
 * packet() and passes them to a ReengMessageListener on a single-thread executor, in this order:
 * partner's offer, a second caller's offer, partner's hang-up. After each one, until() runs the
 * main looper so that posted work can finish, and then the test checks the started activity, the
 * vibrator, the host's finished-call logs, the database row and the notification. The second test
 * drives a CallRTCHelper directly, with a proxy listener that records the ICE states it reports.
 */
package com.jalrolix.core.handler.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.jalrolix.core.handler.ReengAccountHandler;
import com.jalrolix.core.model.CallInitParam;
import com.jalrolix.core.model.LogCallModel;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.core.xmpp.listener.ReengMessageListener;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Message;
import com.jalrolix.database.entity.ReengAccount;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.listener.ViettelCallListener;
import com.jalrolix.mochasdknew.ui.call.CallActivity;
import com.jalrolix.stringee.StringeeCallListener.StringeeConnectionState;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.packet.ReengCallPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An incoming call as the chat library delivers it: call_rtc_2 packets reach the SDK's registered
 * ReengMessageListener on the library's own thread, and CallHandler rings, then the caller hangs up
 * before an answer (a second caller meanwhile gets the busy rule), which leaves a missed call in the history, a missed-call notification and the
 * host's finished-call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static final String ME = "0901000001";
    private static final String PARTNER = "0902000002";
    private static final String OTHER = "0903000003";
    private static final String SESSION = "session-1";

    /**
     * Every processPacket call and the database read go through this one thread, so packets are
     * handled in the order they are submitted and off the main looper; each get() blocks until the
     * packet has been processed.
     */
    private final ExecutorService smackThread = Executors.newSingleThreadExecutor();

    /**
     * Shortcut for the partner's packets; the second caller's offer uses the four-argument form.
     */
    private static ReengCallPacket packet(String id, ReengCallPacket.CallError error, CallData data) {
        return packet(id, PARTNER, error, data);
    }

    /**
     * Every packet is addressed to ME and carries the same SESSION, whoever sends it. A null error
     * with sdp data makes an offer, and CallError.endCall with no data makes the hang-up.
     */
    private static ReengCallPacket packet(String id, String from, ReengCallPacket.CallError error, CallData data) {
        ReengCallPacket p = new ReengCallPacket();
        p.setPacketID(id);
        p.setFrom(from + "@host/reeng");
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.call_rtc_2);
        p.setCaller(from);
        p.setCallee(ME);
        p.setCallSession(SESSION);
        p.setCallError(error);
        p.setCallData(data);
        return p;
    }

    /** Runs the main looper until the condition holds (background coroutines post to it). */
    private static void until(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds with a 25 ms sleep each, about 5 s of wall time. The main looper is
        // idled before each check so that work posted from background coroutines has run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        // Reached only if the condition never held in any round.
        throw new AssertionError("timed out");
    }

    @Test
    public void incomingCallRingsAndCallerHangUpLeavesMissedCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant the missed-call notification checked at the end could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The account number must be ME so that packets with ME as callee are treated as calls to
        // this device.
        ReengAccountHandler.getInstance(app).setReengAccount(new ReengAccount(ME, "VN"));
        List<LogCallModel> finished = new CopyOnWriteArrayList<>();
        // Only onFinishedCall records anything; the list is copy-on-write because the callback may
        // come from a thread other than the test's.
        MochaSDKManager.Companion.getInstance().addCallListener(new ViettelCallListener() {
            public void onMakeCall(String userId, int callType) { }
            public void onReceivedCall(String userId, int callType) { }
            public void onStartCall(String userId, String userName, int callType) { }
            public void onCalling(String userId, String userName, int callType, long duration) { }
            public void onFinishedCall(LogCallModel model, boolean isVideoCall) { finished.add(model); }
        });
        // Built directly over the XMPPManager instance so that packets reach the handler without
        // any connection.
        ReengMessageListener listener = new ReengMessageListener(XMPPManager.Companion.getInstance(app), app);
        CallHandler handler = CallHandler.Companion.getInstance(app);

        // The caller's offer: the phone rings and the incoming-call screen opens.
        smackThread.submit(() -> listener.processPacket(
                packet("offer-1", null, new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}")))).get();
        // The activity and vibrator checks come only after the handler has reached state 180 and
        // stored the partner's request.
        until(() -> handler.currentCallState == 180 && handler.getNumberPartnerRequest() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // A second caller meanwhile is busy-rejected and logged as missed; the ringing call goes on.
        smackThread.submit(() -> listener.processPacket(packet("offer-2", OTHER, null,
                new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}")))).get();
        // The second offer arrives while the first call is still in state 180: it yields exactly
        // one finished log, for OTHER and marked missed, and the handler state stays at 180.
        until(() -> !finished.isEmpty());
        assertEquals(OTHER, finished.get(0).getCallerNumber());
        assertEquals(LogCallModel.STATE_MISS, finished.get(0).getState());
        assertEquals(180, handler.currentCallState);

        // The caller hangs up before an answer.
        smackThread.submit(() -> listener.processPacket(
                packet("end-1", ReengCallPacket.CallError.endCall, null))).get();
        // Both conditions are needed: the state returning to -1 alone does not show that the
        // second log has arrived.
        until(() -> handler.currentCallState == -1 && finished.size() == 2);
        // Index 1 holds the partner's call, because index 0 was taken by the busy-rejected second
        // caller.
        LogCallModel log = finished.get(1);
        assertEquals(LogCallModel.STATE_MISS, log.getState());
        assertEquals(1, log.getDirection());
        assertEquals(PARTNER, log.getCallerNumber());
        assertEquals(ME, log.getReceiverNumber());
        // The hang-up must also stop the vibration checked earlier.
        assertTrue(!shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The call history row in the database: a missed incoming voice call from the partner.
        MochaSDKDB db = MochaSDKDB.Companion.getInstance(app);
        // A one-element array lets the lambda keep the rows it read; the query runs on
        // smackThread, not the main looper.
        List<Message>[] rows = new List[1];
        until(() -> {
            rows[0] = smackThread.submit(() -> db.messageDao().getMessageByConversation(PARTNER)).get();
            return !rows[0].isEmpty();
        });
        Message row = rows[0].get(0);
        assertEquals(502, row.getCallState());
        assertEquals(1, row.getDirection());
        assertEquals(8, row.getMessageType());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the tag "miss_call" and the row's conversation id,
        // narrowed to int.
        until(() -> shadowOf(nm).getNotification("miss_call", (int) row.getConversationId()) != null);
    }

    @Test
    public void failedIceOfPlacedCallIsRestartedOnSchedule() throws Exception {
        CallRTCHelper rtc = new CallRTCHelper(RuntimeEnvironment.getApplication());
        List<Object> states = new CopyOnWriteArrayList<>();
        // The proxy records only the first argument of sendMessageStateICE; every other listener
        // call just returns null.
        rtc.setCallRTCListener((CallRTCHelper.CallRTCListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallRTCHelper.CallRTCListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendMessageStateICE")) states.add(args[0]);
                    return null;
                }));
        // This side places the call (type 1), with restart on failure: first try at once, then every 50 ms, once.
        CallInitParam param = new CallInitParam();
        // Call type 1 with restart enabled, a 50 ms period and a loop count of 1, so the restart
        // path is reached within a few looper rounds.
        param.setCallType(1);
        param.setCodecAudio("opus");
        param.setEnableRestartICE(true);
        param.setRestartICEPeriod(50);
        param.setRestartICELoop(1);
        rtc.startCall(param, false);

        // ICE fails before it ever connected: the scheduled restart restarts ICE.
        rtc.onChangeConnectionState(StringeeConnectionState.FAILED);
        // Passes only when the listener has been sent RESTARTICE_ONFAIL and the param reports that
        // a restart has started.
        until(() -> states.contains(StringeeConnectionState.RESTARTICE_ONFAIL) && param.isStartedRestartICE());
        // Stops the call so that no scheduled restart stays pending after the test ends.
        rtc.stopCall();
    }
}
