/*
 * Reaches the call history through the inbox screens. BINH's Peer sends AN an offer and then
 * endCall, which leaves a call row. The test then switches the inbox to the contacts page, clicks
 * the "see all" link, opens the single list row and presses the detail screen's video action. That
 * action must start CallActivity and send BINH a video offer, which the test ends with a busy
 * reply. Views are found by measuring and laying out the decor view at a fixed size and searching
 * the tree, so they have sizes and positions before they are clicked.
 */
package com.jalrolix.mochasdknew.ui.call_history;

import static com.jalrolix.citizens.hanoi.DartSide.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.call.CallHandler;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.call.CallActivity;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.main.MainFragment;

import java.util.Map;
import java.util.function.Predicate;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.packet.ReengCallPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The call history as An reaches it: the contacts page lists the calls, "see all" opens the list (one row a number),
 * a row opens the detail screen, whose video-call action calls the number back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.jalrolix.citizens.hanoi.Application.class)
public class CallHistoryScreensTest {
    /**
     * The same numbers as the call tests; the servers are started once for the class.
     */
    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /**
     * Every packet is sent as BINH calling AN in the fixed session s-history, so all of them
     * belong to one incoming call.
     */
    private static void callPacket(Peer peer, ReengCallPacket.CallError error, CallData data) {
        ReengCallPacket p = new ReengCallPacket();
        // nanoTime keeps the packet IDs distinct.
        p.setPacketID("p" + System.nanoTime());
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.call_rtc_2);
        p.setTo(AN + "@" + peer.host + "/reeng");
        p.setCaller(peer.number);
        p.setCallee(AN);
        p.setCallSession("s-history");
        p.setCallError(error);
        p.setCallData(data);
        p.setTimeSend(System.currentTimeMillis());
        peer.connection.sendPacket(p);
    }

    /** The first view under root that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        // The search is depth-first and pre-order: the root is tested before its children, so a
        // matching ancestor wins over a matching child.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            // Children are searched in index order, and the first hit in any subtree ends the
            // search.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static View await(MainChatActivity inbox, String what, Predicate<View> match) {
        View[] found = new View[1];
        // Each poll measures and lays out the decor view again at exactly 1080x1920, so views
        // added since the last poll, such as new list rows, are laid out before the search.
        assertTrue(what, DartSide.waitFor(() -> {
            View root = inbox.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return (found[0] = find(root, match)) != null;
        }, 10_000));
        return found[0];
    }


    @Test
    public void historyListDetailAndCallBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the call permissions and locks the keyguard, the same device setup the call tests
        // use.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        DartSide dart = new DartSide();
        // Opens the inbox with AN's token; the SDK starts MainChatActivity, which the test builds
        // from that intent.
        assertEquals(true, dart.mocha("open_inbox_chat", Map.of("token", "host-token-an")).value);
        MainChatActivity inbox = Robolectric.buildActivity(MainChatActivity.class,
                shadowOf(dart.activity).getNextStartedActivity()).setup().get();
        CallHandler calls = CallHandler.Companion.getInstance(app);

        // Binh called An and hung up: a missed call.
        Peer binh = new Peer(servers, BINH);
        // An SDP offer with no error starts the call to AN, and the test waits for state 180
        // before BINH hangs up.
        callPacket(binh, null, new CallData("sdp", "{\"sdp\":\"v=0\",\"type\":0}"));
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == 180, 10_000));
        callPacket(binh, ReengCallPacket.CallError.endCall, null);
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
        // Drains every started activity, so the later wait for CallActivity sees only the
        // call-back.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the ringing screen's start

        // The contacts page lists the calls; "see all" opens the call history, one row for Binh.
        inbox.<ViewPager2>findViewById(R.id.viewPager).setCurrentItem(MainFragment.PAGE_CONTACT, false);
        String seeAll = app.getString(R.string.ms_see_all);
        // The link is matched by the text of the string resource, not by a literal.
        await(inbox, "see all", v -> v instanceof TextView && seeAll.contentEquals(((TextView) v).getText())).performClick();
        assertTrue(DartSide.waitFor(() -> top(inbox) instanceof CallHistoryFragment, 5_000));
        View list = top(inbox).requireView();
        // The first RecyclerView under the fragment's view holds the rows.
        RecyclerView rows = (RecyclerView) find(list, v -> v instanceof RecyclerView);
        // Exactly one item is expected, BINH's single row.
        assertTrue(DartSide.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 10_000));

        // The row opens the detail screen; its video call action calls Binh.
        await(inbox, "row", v -> v.getParent() == rows).performClick();
        assertTrue(DartSide.waitFor(() -> top(inbox) instanceof CallHistoryDetailFragment, 5_000));
        // Clears earlier packets, so the offer awaited below is the call-back's.
        binh.received.clear();
        ((CallHistoryDetailFragment) top(inbox)).icCallVideo.performClick();
        Intent[] started = new Intent[1];
        // Earlier activities were drained, so the next started one must be CallActivity.
        assertTrue(DartSide.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5_000));
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildActivity(CallActivity.class, started[0]).setup();
        ReengCallPacket offer = binh.await(ReengCallPacket.class, p -> p.getCallData() != null && p.getCallData().isSdp());
        assertEquals(AN, offer.getCaller());
        assertTrue(offer.isVideoCall());
        // The busy reply reuses the offer's session, with AN as caller and BINH as callee, and
        // carries no call data or video flag.
        ReengCallPacket busy = new ReengCallPacket();
        busy.setPacketID("p" + System.nanoTime());
        busy.setType(ReengMessagePacket.Type.chat);
        busy.setSubType(ReengMessagePacket.SubType.call_rtc_2);
        busy.setTo(AN + "@" + binh.host + "/reeng");
        busy.setCaller(AN);
        busy.setCallee(BINH);
        busy.setCallSession(offer.getCallSession());
        busy.setCallError(ReengCallPacket.CallError.busyCall);
        binh.connection.sendPacket(busy);
        // busyCall ends the call-back, and the handler's state returns to -1.
        assertTrue(DartSide.waitFor(() -> calls.currentCallState == -1, 10_000));
    }
}
