package com.jalrolix.mochasdknew.ui.call;

import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.BINH;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.CANDIDATE;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.CUONG;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.awaitCall;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.nextStarted;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.offer;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.reply;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.setUpDevice;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.startCallService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.service.SDKCallService;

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
 * An incoming video call answered on the call screen, the in-call controls, and the host's stop. Its own class: the
 * SDK's singletons keep the Application of the first test that made them, and the screen they start through it is
 * not recorded for a later test in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class CallIncomingTest {
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** The ongoing call notification (the call service's id). */
    private static Notification callNotification(NotificationManager nm) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == 1_000_000) return n.getNotification();
        }
        return null;
    }

    @Test
    public void incomingVideoCallAnsweredFromScreenInCallControlsThenHostStops() throws Exception {
        Application app = setUpDevice();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer binh = new Peer(servers, BINH);
        Peer cuong = new Peer(servers, CUONG);
        CallHandler calls = CallHandler.Companion.getInstance(app);

        // Binh calls: An's phone rings, Binh hears "ringing", the call screen and the Answer/Decline notification show.
        ReengCallPacket offer = offer(binh, "s-in-1", true);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 5_000));
        Intent started = nextStarted(app, CallActivity.class);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        ServiceController<SDKCallService> service = startCallService(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(DartSide.waitFor(() -> callNotification(nm) != null && callNotification(nm).actions != null
                && callNotification(nm).actions.length == 2, 5_000));

        // Cuong calls meanwhile: he gets a busy reply, An a missed-call record.
        offer(cuong, "s-in-2", false);
        awaitCall(cuong, ReengCallPacket.CallError.busyCall, null);
        assertEquals(180, calls.currentCallState);

        // An answers on the screen: Binh gets "connected" and An's answer; Binh's candidate completes the call.
        screen.findViewById(R.id.icAnswerCall).performClick();
        awaitCall(binh, ReengCallPacket.CallError.connected, null);
        awaitCall(binh, null, "sdp");
        reply(binh, offer, null, new CallData("candidate", CANDIDATE));
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == 200, 10_000));
        // The screen has taken the accept (acceptCallSuccess gives the answer button back) before the user goes on.
        assertTrue(DartSide.waitFor(() -> screen.findViewById(R.id.icAnswerCall).isEnabled(), 5_000));

        // In the call: mute, speaker, switch camera, video off (Binh is told).
        boolean audio = calls.isEnableAudio();
        screen.findViewById(R.id.icMic).performClick();
        assertEquals(!audio, calls.isEnableAudio());
        boolean speaker = calls.isEnableSpeaker();
        screen.findViewById(R.id.icSpeaker).performClick();
        assertEquals(!speaker, calls.isEnableSpeaker());
        boolean front = calls.isFrontCamera();
        screen.findViewById(R.id.icSwitchCamera).performClick();
        assertTrue(DartSide.waitFor(() -> calls.isFrontCamera() != front, 5_000));
        screen.findViewById(R.id.icVideo).performClick();
        awaitCall(binh, ReengCallPacket.CallError.videoDisable, null);

        // The host ends the call: Binh gets endCall, the call is over and the screen closes.
        MochaSDK.stopCall();
        awaitCall(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1 && screen.isFinishing(), 10_000));
        // The call service stops itself and takes its notification away; Android then destroys it.
        assertTrue(DartSide.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5_000));
        service.destroy();
        assertEquals(null, callNotification(nm));
    }
}
