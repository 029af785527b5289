package com.jalrolix.mochasdknew.ui.call;

import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.AN;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.BINH;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.CANDIDATE;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.CUONG;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.awaitCall;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.callStates;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.nextStarted;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.offer;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.posted;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.reply;
import static com.jalrolix.mochasdknew.ui.call.CallTwoUsersTest.setUpDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.ui.GroupScreensTest;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.core.model.CallHistory;
import com.jalrolix.mochasdknew.ui.call_history.CallHistoryDetailFragment;
import com.jalrolix.mochasdknew.ui.call_history.CallHistoryFragment;
import com.jalrolix.mochasdknew.ui.call_history.CallHistoryScreensTest;
import com.jalrolix.mochasdknew.ui.contact.ContactFragment;
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm;
import com.jalrolix.mochasdknew.ui.input_call.InputNumberCallFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.packet.ReengCallOutPacket;
import org.jivesoftware.smack.packet.ReengCallPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The rest of the call jobs in one session of An's (the SDK's singletons outlive a test): the number pad with its
 * checks, picture-in-picture with its actions, the ring time-out of an incoming call with a second caller meanwhile,
 * and a call-out (the server's config enables it) to a mobile number whose gateway is a peer on that number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class CallRestTest {
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // The example users, with the chat server's config enabling call-out.
        JsonObject data = JsonParser.parseString(Files.readString(DartSide.repoPath("example/data.json"))).getAsJsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("callOut", 1);
        data.add("chatConfig", config);
        Path file = Files.createTempFile("calls", ".json");
        Files.writeString(file, data.toString());
        servers = LocalServers.start(file);
    }

    /** Lays the screen out and waits for a view that matches. */
    private static View await(View root, String what, Predicate<View> match) {
        View[] found = new View[1];
        assertTrue(what, DartSide.waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return (found[0] = CallHistoryScreensTest.find(root, match)) != null;
        }, 10_000));
        return found[0];
    }

    private static void type(View pad, String number) {
        for (char c : number.toCharArray()) {
            int id = new int[] {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
                    R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine}[c - '0'];
            pad.findViewById(id).performClick();
        }
    }

    private static void clear(View pad) {
        TextView number = pad.findViewById(R.id.tvNumber);
        while (number.length() > 0) pad.findViewById(R.id.btnClear).performClick();
    }

    private static List<Integer> states(Application app, String number) {
        try {
            return callStates(app, number);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The broadcast a picture-in-picture action of the call screen sends (its request code), as Android sends it. */
    private static void pipAction(CallActivity screen, int requestCode) throws Exception {
        Intent intent = new Intent("action_control_pip").setPackage(screen.getPackageName());
        PendingIntent action = PendingIntent.getBroadcast(screen, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no picture-in-picture action " + requestCode, action);
        action.send();
    }

    /** Binh's offer to An, sent agoMs before now (the ring time left is what remains of the 60 s). */
    private static void offerSentAgo(Peer peer, String session, long agoMs) {
        ReengCallPacket p = new ReengCallPacket();
        p.setPacketID("p" + System.nanoTime());
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.call_rtc_2);
        p.setTo(AN + "@" + peer.host + "/reeng");
        p.setCaller(peer.number);
        p.setCallee(AN);
        p.setCallSession(session);
        p.setCallData(new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}"));
        p.setTimeSend(System.currentTimeMillis() - agoMs);
        peer.connection.sendPacket(p);
    }

    /** The phone line's gateway answering An's call-out (a peer on the called number), as the app's CallHandler reads it. */
    private static void gateway(Peer line, ReengCallOutPacket invite, ReengCallOutPacket.CallOutType type,
                                ReengCallOutPacket.CallStatus status, String data) {
        ReengCallOutPacket p = new ReengCallOutPacket();
        p.setPacketID("g" + System.nanoTime());
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.call_out);
        p.setTo(AN + "@" + line.host + "/reeng");
        p.setCaller(invite.getCaller());
        p.setCallee(invite.getCallee());
        p.setCallSession(invite.getCallSession());
        p.setCallOutType(type);
        p.setCallStatus(status);
        p.setCallOutData(data);
        p.setTimeSend(System.currentTimeMillis());
        line.connection.sendPacket(p);
    }

    private static ReengCallOutPacket awaitCallOut(Peer line, ReengCallOutPacket.CallOutType type) {
        return line.await(ReengCallOutPacket.class, p -> p.getCallOutType() == type);
    }

    @Test
    public void numberPadPictureInPictureRingTimeOutAndCallOut() throws Exception {
        Application app = setUpDevice();
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        Peer binh = new Peer(servers, BINH);
        Peer cuong = new Peer(servers, CUONG);
        CallHandler calls = CallHandler.Companion.getInstance(app);

        // 1. The number pad, reached from the inbox's New → New call list's header row.
        assertEquals(ContactFragment.NEW_CALL_ACTION, GroupScreensTest.fromNew(inbox, R.string.ms_new_call).getAction());
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof ContactFragment, 5_000));
        RecyclerView contacts = (RecyclerView) await(DartSide.top(inbox).requireView(), "contact list",
                v -> v instanceof RecyclerView && ((RecyclerView) v).getChildCount() > 0);
        contacts.getChildAt(0).performClick();
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof InputNumberCallFragment, 5_000));
        InputNumberCallFragment pad = (InputNumberCallFragment) DartSide.top(inbox);
        View keys = pad.requireView();
        // An invalid number, then An's own number: a toast each, no call.
        type(keys, "123");
        DartSide.waitFor(() -> false, 300);
        keys.findViewById(R.id.btnCall).performClick();
        assertEquals(app.getString(R.string.ms_phone_invalid), ShadowToast.getTextOfLatestToast());
        clear(keys);
        type(keys, AN);
        assertTrue(DartSide.waitFor(() -> pad.getNumberValid() != null, 5_000));
        keys.findViewById(R.id.btnCall).performClick();
        assertEquals(app.getString(R.string.ms_not_call_yourself), ShadowToast.getTextOfLatestToast());
        // A valid number that is no user: the server knows none, so a notice and no call.
        clear(keys);
        type(keys, "0912999999");
        assertTrue(DartSide.waitFor(() -> pad.getNumberValid() != null, 5_000));
        keys.findViewById(R.id.btnCall).performClick();
        // (the contact list has asked for the contacts permission meanwhile: a notice of its own, left open)
        String expected = app.getString(R.string.ms_not_call_to_not_user,
                com.jalrolix.mochasdknew.common.MochaSDKManager.Companion.getInstance().getApplicationName());
        DialogConfirm[] notice = new DialogConfirm[1];
        assertTrue(DartSide.waitFor(() -> {
            for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogConfirm && f.getView() != null && expected.equals(
                        ((TextView) f.requireView().findViewById(R.id.tvMessage)).getText().toString())) notice[0] = (DialogConfirm) f;
            }
            return notice[0] != null;
        }, 10_000));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(i.toString(), i.getComponent() == null || !CallActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        notice[0].dismiss();
        // Binh's number: the call starts; Binh rings, An ends it before an answer: a cancelled call (501).
        clear(keys);
        type(keys, BINH);
        assertTrue(DartSide.waitFor(() -> pad.getNumberValid() != null, 5_000));
        keys.findViewById(R.id.btnCall).performClick();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup().get();
        ReengCallPacket offer = awaitCall(binh, null, "sdp");
        assertEquals(AN, offer.getCaller());
        assertEquals(BINH, offer.getCallee());
        reply(binh, offer, ReengCallPacket.CallError.ringing, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 10_000));
        screen.findViewById(R.id.icCancelCall).performClick();
        awaitCall(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        assertTrue(DartSide.waitFor(() -> states(app, BINH).equals(List.of(501)), 5_000));

        // 3. Picture-in-picture: in a video call Home shrinks the screen; its actions mute, turn video off, end.
        binh.received.clear();
        MochaSDK.openVideoCall(dart.activity, BINH);
        ActivityController<CallActivity> pip = Robolectric.buildActivity(CallActivity.class,
                nextStarted(app, CallActivity.class)).setup();
        screen = pip.get();
        ReengCallPacket video = awaitCall(binh, null, "sdp");
        reply(binh, video, ReengCallPacket.CallError.ringing, null);
        reply(binh, video, ReengCallPacket.CallError.connected, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState >= 198, 10_000));
        reply(binh, video, null, new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":2}"));
        reply(binh, video, null, new CallData("candidate", CANDIDATE));
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == 200, 10_000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the call timer ticks
        pip.userLeaving(); // Home
        assertTrue(screen.isInPictureInPictureMode());
        // Android then tells the screen it is in picture-in-picture (Robolectric's shadow does not).
        screen.onPictureInPictureModeChanged(true, new Configuration(screen.getResources().getConfiguration()));
        boolean audio = calls.isEnableAudio();
        pipAction(screen, 10); // mic
        assertTrue(DartSide.waitFor(() -> calls.isEnableAudio() != audio, 5_000));
        pipAction(screen, 11); // camera
        awaitCall(binh, ReengCallPacket.CallError.videoDisable, null);
        pipAction(screen, 12); // end
        awaitCall(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        assertTrue(DartSide.waitFor(() -> states(app, BINH).size() == 2, 5_000));
        assertEquals(503, (int) states(app, BINH).get(1));

        // 2. The ring time-out: Binh's offer spent 58.5 s on the way, so An's phone rings for the 1.5 s left.
        binh.received.clear();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        offerSentAgo(binh, "s-rest-late", 58_500);
        awaitCall(binh, ReengCallPacket.CallError.ringing, null);
        CallActivity ringing = Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup().get();
        // Cuong calls meanwhile: he gets a busy reply, An a missed call from him.
        offer(cuong, "s-rest-cuong", false);
        awaitCall(cuong, ReengCallPacket.CallError.busyCall, null);
        assertTrue(DartSide.waitFor(() -> states(app, CUONG).equals(List.of(502)), 5_000));
        assertEquals(180, calls.currentCallState);
        // The time-out fires: Binh hears timeOut, An has a missed call, the screen closes, a missed-call notification.
        awaitCall(binh, ReengCallPacket.CallError.timeOut, null);
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // it closes 2 s later
        assertTrue("screen open", DartSide.waitFor(ringing::isFinishing, 5_000));
        assertTrue(DartSide.waitFor(() -> states(app, BINH).size() == 3, 5_000));
        assertEquals(502, (int) states(app, BINH).get(2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(DartSide.waitFor(() -> java.util.Arrays.stream(nm.getActiveNotifications())
                .filter(n -> "miss_call".equals(n.getTag())).count() == 2, 5_000));

        // 4. Call-out: from the call history's detail of Cuong's number, the audio call offers "call-out" (the
        // server's config enables it); the phone line's gateway is a peer on that number.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        inbox.addFragment(CallHistoryFragment.Companion.newInstance(), true, false);
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof CallHistoryFragment, 5_000));
        View list = DartSide.top(inbox).requireView();
        await(list, "Cuong's row", v -> v.getParent() instanceof RecyclerView && CallHistoryScreensTest.find(v, t -> t instanceof TextView
                && (((TextView) t).getText().toString().contains("Cuong")
                || ((TextView) t).getText().toString().contains(CUONG))) != null).performClick();
        assertTrue(DartSide.waitFor(() -> DartSide.top(inbox) instanceof CallHistoryDetailFragment, 5_000));
        CallHistoryDetailFragment detail = (CallHistoryDetailFragment) DartSide.top(inbox);
        // With the microphone denied for good, the call-out choice sends An to the settings for the microphone.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO, true);
        detail.icCallAudio.performClick();
        Fragment[] denied = new Fragment[1];
        assertTrue(DartSide.waitFor(() -> (denied[0] = detail.getChildFragmentManager()
                .findFragmentByTag("CallOptionDialog")) != null && denied[0].getView() != null, 5_000));
        denied[0].requireView().findViewById(R.id.deleteForAll).performClick();
        String settings = app.getString(R.string.ms_open_setting_permission, app.getString(R.string.ms_permission_microphone));
        DialogConfirm[] ask = new DialogConfirm[1];
        assertTrue(settings, DartSide.waitFor(() -> {
            for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogConfirm && f.getView() != null && settings.equals(
                        ((TextView) f.requireView().findViewById(R.id.tvMessage)).getText().toString())) ask[0] = (DialogConfirm) f;
            }
            return ask[0] != null;
        }, 5_000));
        ask[0].dismiss();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        detail.icCallAudio.performClick();
        Fragment[] option = new Fragment[1];
        assertTrue(DartSide.waitFor(() -> (option[0] = detail.getChildFragmentManager()
                .findFragmentByTag("CallOptionDialog")) != null && option[0].getView() != null, 5_000));
        option[0].requireView().findViewById(R.id.deleteForAll).performClick(); // its call-out choice
        screen = Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup().get();
        ReengCallOutPacket invite = awaitCallOut(cuong, ReengCallOutPacket.CallOutType.invite);
        assertEquals(AN, invite.getCaller());
        assertEquals(CUONG, invite.getCallee());
        // The gateway takes the call: An's engine makes its offer (with its srflx candidate) for the line.
        gateway(cuong, invite, ReengCallOutPacket.CallOutType.receive_status, ReengCallOutPacket.CallStatus.callOut, null);
        ReengCallOutPacket sdp = awaitCallOut(cuong, ReengCallOutPacket.CallOutType.data_sdp);
        assertTrue(sdp.getCallOutData(), sdp.getCallOutData().contains("typ srflx"));
        gateway(cuong, invite, ReengCallOutPacket.CallOutType.receive_status, ReengCallOutPacket.CallStatus.ringing, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 10_000));
        // The gateway's answer and candidate connect the media while the phone rings (181), then it is answered: "response".
        gateway(cuong, invite, ReengCallOutPacket.CallOutType.data_sdp, null, "{\"sdp\":\"v=0\",\"type\":2}");
        gateway(cuong, invite, ReengCallOutPacket.CallOutType.data_canditate, null, CANDIDATE);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 181, 10_000));
        gateway(cuong, invite, ReengCallOutPacket.CallOutType.receive_status, ReengCallOutPacket.CallStatus.response, null);
        assertTrue("state " + calls.currentCallState, DartSide.waitFor(() -> calls.currentCallState == 200, 10_000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the call timer ticks
        screen.findViewById(R.id.icCancelCall).performClick();
        awaitCallOut(cuong, ReengCallOutPacket.CallOutType.stop_call);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        // The history: Cuong's row now shows the call-out, a connected outgoing call (503) on top.
        com.jalrolix.core.handler.MessageHandlerImp messages = com.jalrolix.core.handler.MessageHandlerImp.Companion.getInstance(app);
        java.util.concurrent.ExecutorService db = java.util.concurrent.Executors.newSingleThreadExecutor();
        CallHistory[] row = new CallHistory[1];
        assertTrue(DartSide.waitFor(() -> {
            try {
                row[0] = db.submit(() -> messages.getCallHistory(99999999999L)).get().stream()
                        .filter(h -> CUONG.equals(h.getFriendNumber())).findFirst().orElse(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return row[0] != null && row[0].getCallState() == 503;
        }, 10_000));
        assertEquals(0, row[0].getDirection());
        assertEquals(11, row[0].getType()); // a call-out
        assertTrue(row[0].getDuration() >= 1_000);

        // Rule: call-out only where the server's config enables it. The server turns it off: the same audio call
        // action places a data call to Cuong at once, with no choice offered.
        servers.store.data.getAsJsonObject("chatConfig").addProperty("callOut", 0);
        servers.chat.announceDomain();
        assertTrue(DartSide.waitFor(() -> !com.jalrolix.mochasdknew.common.MochaSDKManager.Companion.getInstance().checkEnableCallOut(), 5_000));
        cuong.received.clear();
        assertEquals(null, detail.getChildFragmentManager().findFragmentByTag("CallOptionDialog")); // closed by the choice
        detail.icCallAudio.performClick();
        Robolectric.buildActivity(CallActivity.class, nextStarted(app, CallActivity.class)).setup();
        assertEquals(null, detail.getChildFragmentManager().findFragmentByTag("CallOptionDialog"));
        ReengCallPacket data = awaitCall(cuong, null, "sdp");
        assertEquals(AN, data.getCaller());
        reply(cuong, data, ReengCallPacket.CallError.busyCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        assertTrue(cuong.received.stream().noneMatch(p -> p instanceof ReengCallOutPacket));
    }
}
