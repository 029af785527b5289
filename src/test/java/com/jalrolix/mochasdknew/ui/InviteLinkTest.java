package com.jalrolix.mochasdknew.ui;

import static com.jalrolix.mochasdknew.ui.GroupScreensTest.await;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.encrypt.XXTEACrypt;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.utils.EncryptData;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingFragment;
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog;
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberFragment;
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberPageAdapter;
import com.jalrolix.mochasdknew.ui.qrcode.JoinGroupByQRFragment;
import com.jalrolix.mochasdknew.util.ExtensionsKt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Joining a group by its invite link: Cuong (a Peer) owns groups An is not in and
 * makes their link as his app does (QRCodeInviteToGroupViewModel.initData: the group id under XXTEACrypt with the
 * code's own literal, getLinkQrCodeGroup); An, logged in through the host, taps it in Cuong's chat (and the host opens
 * another through MochaSDK.openDeepLinkGroupInvite) → the join screen with invite-group/getGroupDetails → join. A
 * public group lets him in at once; a private one keeps him in Pending until Cuong rejects or approves
 * (invite-group/setAction, as his app calls it). Then the admin's side: An rejects Binh's request to his own private
 * group from the members screen's Pending tab (opened afresh, the tab must be there whichever list comes first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InviteLinkTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static final String CUONG = "0912000003";
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void anJoinsByTheLinkPublicAtOncePrivateAfterTheAdminsAnswer() throws Exception {
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        Context app = RuntimeEnvironment.getApplication();
        Peer binh = new Peer(servers, BINH);
        Peer cuong = new Peer(servers, CUONG);
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);

        // Cuong's public group with Binh, its link on; he sends the link to An.
        Store.Group open = group(cuong, "Hoi Ho Tay", false);
        String openLink = link(open.id);
        cuong.sendText(AN, "Vao nhom nhe " + openLink);

        // An opens Cuong's chat from the inbox and taps the link → the join screen with the group's details.
        RecyclerView list = InboxScreensTest.main(inbox).getChildFragmentManager().findFragmentByTag("f0")
                .requireView().findViewById(R.id.recyclerViewConversation);
        await("Cuong's row " + InboxScreensTest.rows(list), () -> InboxScreensTest.row(list, CUONG) != null);
        tap(InboxScreensTest.row(list, CUONG));
        await("Cuong's chat", () -> chat(inbox) != null && CUONG.equals(chat(inbox).getConversationKey()));
        ChatFragment chat = chat(inbox);
        TextView[] shown = new TextView[1];
        await("the link's row", () -> (shown[0] = showingStart(chat.requireView().findViewById(R.id.recyclerViewMessage),
                "Vao nhom nhe ")) != null);
        ClickableSpan[] spans = ((Spanned) shown[0].getText()).getSpans(0, shown[0].length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(shown[0]);
        JoinGroupByQRFragment join = joinScreen(inbox);
        View screen = join.requireView();
        assertEquals("Hoi Ho Tay", text(screen, R.id.tvTitle));
        assertEquals(inbox.getString(R.string.ms_number_member_group, 2), text(screen, R.id.tvTotalMember));
        assertEquals(inbox.getString(R.string.ms_join_group), text(screen, R.id.btnJoinGroup));
        assertTrue(screen.findViewById(R.id.btnJoinGroup).isEnabled());

        // Join: An is a member on the server, Binh and Cuong hear of it, the screen opens the group's chat (the join
        // notice reached An's app before the REST answer) and the group is in An's inbox.
        tap(screen.findViewById(R.id.btnJoinGroup));
        await("An a member", () -> open.members.contains(AN));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.join && AN.equals(p.getSender()));
        cuong.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.join && AN.equals(p.getSender()));
        await("the group's chat", () -> chat(inbox) != null && open.id.equals(chat(inbox).getConversationKey()));
        Conversation joined = conversations.findConversationByKey(open.id, false);
        assertTrue(joined.getJoined());
        await("the group's members here", () -> joined.getMembers() != null && joined.getMembers().containsAll(List.of(AN, BINH, CUONG)));
        inbox.showMainFragment(false);
        await("the group in the inbox " + InboxScreensTest.rows(list), () -> InboxScreensTest.row(list, "Hoi Ho Tay") != null);

        // Cuong's private group: the host opens its link (MochaSDK.openDeepLinkGroupInvite) → the join screen.
        Store.Group closed = group(cuong, "Nha Xanh", true);
        String closedLink = link(closed.id);
        MainChatActivity opened = openByHost(dart, closedLink);
        JoinGroupByQRFragment ask = joinScreen(opened);
        assertEquals("Nha Xanh", text(ask.requireView(), R.id.tvTitle));
        tap(ask.requireView().findViewById(R.id.btnJoinGroup));
        // The request waits in Pending: the toast, the button turns to "ask to join" and off.
        await("pending", () -> closed.pending.contains(AN));
        await("request toast", () -> opened.getString(R.string.ms_request_sent_join_group).equals(ShadowToast.getTextOfLatestToast()));
        await("button off", () -> !ask.requireView().findViewById(R.id.btnJoinGroup).isEnabled());
        assertEquals(opened.getString(R.string.ms_send_request_join_group), text(ask.requireView(), R.id.btnJoinGroup));
        assertFalse(closed.members.contains(AN));
        // Opened again while waiting: the screen shows the request, no join.
        JoinGroupByQRFragment again = joinScreen(openByHost(dart, closedLink));
        assertFalse(again.requireView().findViewById(R.id.btnJoinGroup).isEnabled());

        // Cuong rejects (setAction 0): An is not in, and the link offers the join again.
        assertEquals(200, rest(cuong, "setAction", closed.id, AN, "0").get("code").getAsInt());
        assertTrue(closed.pending.isEmpty());
        assertFalse(closed.members.contains(AN));
        JoinGroupByQRFragment retry = joinScreen(openByHost(dart, closedLink));
        assertTrue(retry.requireView().findViewById(R.id.btnJoinGroup).isEnabled());
        tap(retry.requireView().findViewById(R.id.btnJoinGroup));
        await("pending again", () -> closed.pending.contains(AN));

        // Cuong approves (setAction 1): An is a member, the members hear of it, the group is in An's app.
        assertEquals(200, rest(cuong, "setAction", closed.id, AN, "1").get("code").getAsInt());
        assertTrue(closed.members.contains(AN));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.join && AN.equals(p.getSender())
                && p.getFrom().startsWith(closed.id + "@"));
        await("the private group here", () -> conversations.findConversationByKey(closed.id, false) != null);

        // An's own private group with Cuong (what the create screen and the private switch call), its link on; Binh
        // asks to join by the link (his app's addPendingMember) and waits in Pending.
        Conversation mine = CompletableFuture.supplyAsync(() -> conversations.sendIQCreateGroup("Ban Be",
                new ArrayList<>(List.of(CUONG)))).get().getConversation();
        Store.Group ours = servers.store.groups.get(mine.getConversationKey());
        assertEquals(200, CompletableFuture.supplyAsync(() -> conversations.changePrivateGroup(mine, 1)).get().getCode());
        conversations.setLinkState(ours.id, 1, r -> kotlin.Unit.INSTANCE);
        await("link on", () -> ours.linkState == 1);
        assertEquals(1, rest(binh, "addPendingMember", ours.id, null, null).get("errorCode").getAsInt());
        // An opens the members from the group's settings: the Pending tab lists Binh; he rejects him.
        inbox.addFragmentWithSlide(ConversationSettingFragment.Companion.newInstance(ours.id), true, null);
        DartSide.waitFor(() -> false, 300);
        ConversationSettingFragment settings = InboxScreensTest.top(inbox.getSupportFragmentManager(), ConversationSettingFragment.class);
        tap(settings.requireView().findViewById(R.id.viewManagerMember));
        ManagerMemberFragment members = InboxScreensTest.top(inbox.getSupportFragmentManager(), ManagerMemberFragment.class);
        ViewPager2 tabs = members.requireView().findViewById(R.id.viewPager);
        await("Pending tab", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3);
        tabs.setCurrentItem(2, false);
        TextView[] binhRow = new TextView[1];
        await("Binh pending", () -> {
            GroupScreensTest.findText(inbox, "\u0001"); // lays the screen out
            return (binhRow[0] = GroupScreensTest.findText(members.requireView(), "Tran Thi Binh")) != null;
        });
        tap(GroupScreensTest.rowOf(binhRow[0]).findViewById(R.id.btnReject));
        await("rejected", () -> ours.pending.isEmpty());
        assertFalse(ours.members.contains(BINH));
        // (The open screen only closes its processing dialog; opened again, its Pending page is empty.)
        await("processing closed", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), LoadingDialog.class) == null);
        inbox.onBackPressed();
        DartSide.waitFor(() -> false, 300);
        tap(settings.requireView().findViewById(R.id.viewManagerMember));
        ManagerMemberFragment reopened = InboxScreensTest.top(inbox.getSupportFragmentManager(), ManagerMemberFragment.class);
        ViewPager2 tabsAgain = reopened.requireView().findViewById(R.id.viewPager);
        await("Pending tab again", () -> tabsAgain.getAdapter() != null && tabsAgain.getAdapter().getItemCount() == 3);
        assertTrue(((List<?>) ((ManagerMemberPageAdapter) tabsAgain.getAdapter()).getItems().get(2)).isEmpty());
    }

    /** A group of Cuong's with Binh (the chat server's group IQ), private or not, its invite link turned on. */
    private static Store.Group group(Peer owner, String name, boolean approvals) throws Exception {
        String id = owner.number + System.nanoTime();
        IQInfo create = new IQInfo("reeng:iq:group");
        create.setTo(id + "@muc." + owner.host);
        create.addElements("action", "create");
        create.addElements("name", name);
        create.addElements("members", BINH);
        owner.connection.sendPacket(create);
        await("group " + name, () -> servers.store.groups.containsKey(id));
        if (approvals) assertEquals(200, rest(owner, "setApprovals", id, null, "1").get("code").getAsInt());
        assertEquals(200, rest(owner, "setLinkState", id, null, "1").get("code").getAsInt());
        return servers.store.groups.get(id);
    }

    /** The group's link as QRCodeInviteToGroupViewModel.initData makes it. */
    private static String link(String groupId) {
        String code = XXTEACrypt.encryptToBase64String(groupId, "XXTEA_KEY_PLACEHOLDER");
        return ExtensionsKt.getLinkQrCodeGroup(code.replace("\n", ""));
    }

    /**
     * A peer's invite-group call as his app makes it (ConversationHandler.setLinkState, requestSetApprovalGroup,
     * requestSetActionGroup, joinGroup): the fields, and the security his session token signs (number, group, [member,
     * action], token, time). value is the state, enable or action (none for addPendingMember).
     */
    private static JsonObject rest(Peer peer, String route, String groupId, String member, String value) throws Exception {
        String token = servers.store.user(peer.number).sessionToken;
        String time = String.valueOf(System.currentTimeMillis());
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("msisdn", peer.number);
        fields.put("groupId", groupId);
        if (value != null) fields.put("setLinkState".equals(route) ? "state" : "setApprovals".equals(route) ? "enable" : "action", value);
        if (member != null) fields.put("member", member);
        fields.put("timestamp", time);
        String signed = peer.number + groupId + (member == null ? "" : member + value) + token + time;
        fields.put("security", EncryptData.INSTANCE.encryptDataV2(RuntimeEnvironment.getApplication(), signed, token));
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(servers.store.restBase + "/ReengBackendBiz/invite-group/" + route).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The host's MochaSDK.openDeepLinkGroupInvite, and the MainChatActivity it starts, built as Android builds it. */
    private static MainChatActivity openByHost(DartSide dart, String link) {
        MochaSDK.openDeepLinkGroupInvite(dart.activity, link);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainChatActivity.class, started).setup().get();
    }

    private static JoinGroupByQRFragment joinScreen(MainChatActivity activity) {
        JoinGroupByQRFragment[] found = new JoinGroupByQRFragment[1];
        await("the join screen", () -> (found[0] = InboxScreensTest.top(activity.getSupportFragmentManager(),
                JoinGroupByQRFragment.class)) != null && found[0].getView() != null);
        DartSide.waitFor(() -> false, 200);
        return found[0];
    }

    private static ChatFragment chat(MainChatActivity activity) {
        return InboxScreensTest.top(activity.getSupportFragmentManager(), ChatFragment.class);
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The text view under the list (laid out as a frame would) whose text starts so, or null. */
    private static TextView showingStart(View root, String start) {
        if (root instanceof RecyclerView) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).startsWith(start)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = showingStart(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }
}
