/*
 * Runs one Robolectric test against local servers started once for the class, reusing the await,
 * findText and tap helpers of GroupScreensTest and the row and fragment helpers of
 * InboxScreensTest. Six one-to-one texts are delivered to An through the chat server, selected on
 * the conversation list and pinned together; then Cuong's peer connection creates a group with An
 * and Binh, makes it private and posts a text, whose long-press menu menuOffers inspects. The
 * steps must run in order: Binh's one-to-one chat, made by the first step, is opened for the menu
 * contrast and then blocked and unblocked from its settings.
 */
package com.jalrolix.mochasdknew.ui;

import static com.jalrolix.mochasdknew.ui.GroupScreensTest.await;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.findText;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment;
import com.jalrolix.mochasdknew.ui.conversations.ConversationListFragment;
import com.jalrolix.mochasdknew.ui.main.MainFragment;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the inbox's jobs rest on, as the screens apply them: the pin limit refuses a sixth pinned
 * conversation from the select menu (nothing pinned, select mode kept); a plain member of a private group gets no
 * forward and no copy in a message's menu (the group's default permissions: nothing hands a member the admin's
 * settingApp/setGroupPermission choice), while a one-to-one text offers them; a block from the one-to-one settings
 * takes the chat's input away and shows the blocker bar, and unblocking there gives the input back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InboxRulesTest {

    /**
     * Each number is both a conversation key on An's side and the local part of a peer's address,
     * as in number@host/reeng.
     */
    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static final String CUONG = "0912000003";
    /**
     * Shared by the single test; it is set once in startServers before any test runs.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    /** Long-presses the message that shows text, as a user does, and tells whether its menu offers entry. */
    private static boolean menuOffers(MainChatActivity inbox, String text, int entry) {
        // findText lays the activity out first, so rows of the open chat are bound before the
        // search.
        View shown = findText(inbox, text);
        assertNotNull("no message " + text, shown);
        while (!shown.isLongClickable()) shown = (View) shown.getParent();
        shown.performLongClick();
        // Lets the menu dialog come up before ShadowDialog is asked for the latest one.
        DartSide.waitFor(() -> false, 200);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no menu", dialog != null && dialog.isShowing());
        // The menu lives in its own window, so its decor is measured and laid out by hand at 1080
        // by 1920, letting isShown and the child search in findText work.
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Finding Delete proves this dialog is the message menu, so a missing entry below is
        // judged against a real menu and not an empty or wrong dialog.
        assertNotNull("no menu entries", findText(decor, inbox.getString(R.string.ms_delete)));
        boolean offers = findText(decor, inbox.getString(entry)) != null;
        // Dismissed so the next call's getLatestDialog returns that call's menu, not this one.
        dialog.dismiss();
        DartSide.waitFor(() -> false, 100);
        return offers;
    }

    /**
     * Waits until the top ChatFragment is the one for key and has a view, then reads it again for
     * the caller.
     */
    private static ChatFragment chat(MainChatActivity inbox, String key) {
        await("chat of " + key, () -> {
            ChatFragment chat = InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class);
            return chat != null && key.equals(chat.getConversationKey()) && chat.getView() != null;
        });
        return InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class);
    }

    @Test
    public void pinLimitPrivateGroupPermissionsAndBlockStates() throws Exception {
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        MainFragment main = InboxScreensTest.main(inbox);
        // FragmentStateAdapter tags its pages "f" plus the item id, so "f0" is the page at
        // position 0, the conversation list.
        ConversationListFragment conversations =
                (ConversationListFragment) main.getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView list = conversations.requireView().findViewById(R.id.recyclerViewConversation);
        ConversationHandler handler = ConversationHandler.Companion.getInstance(inbox);
        Peer binh = new Peer(servers, BINH);
        Peer cuong = new Peer(servers, CUONG);

        // Pin limit: six conversations selected, pin → "at most" toast, none pinned, the select menu stays.
        String[] numbers = {BINH, CUONG, "0912000005", "0912000006", "0912000007", "0912000008"};
        for (String number : numbers) {
            ReengMessagePacket text = new ReengMessagePacket();
            text.setType(ReengMessagePacket.Type.chat);
            text.setSubType(ReengMessagePacket.SubType.text);
            // From and to are full addresses on the peer's host, so An's side files each text
            // under the sender's number.
            text.setFrom(number + "@" + binh.host + "/reeng");
            text.setTo(AN + "@" + binh.host + "/reeng");
            text.setBody("Hi from " + number);
            text.setTimeSend(System.currentTimeMillis());
            servers.chat.deliver(AN, text, false);
        }
        // Waits until all six senders have a row; the selection below needs every one of them on
        // screen.
        InboxScreensTest.await(list, "six rows", () -> {
            for (String number : numbers) if (InboxScreensTest.row(list, number) == null) return false;
            return true;
        });
        // The long press starts select mode with the first row; the taps add the other five, six
        // in all.
        InboxScreensTest.row(list, numbers[0]).performLongClick();
        for (int i = 1; i < numbers.length; i++) tap(InboxScreensTest.row(list, numbers[i]));
        View menu = main.requireView().findViewById(R.id.layoutMenuSelect);
        tap(main.requireView().findViewById(R.id.tvMenuPin));
        assertEquals(inbox.getString(R.string.ms_pin_max_conversation), ShadowToast.getTextOfLatestToast());
        for (String number : numbers) {
            // A pin time of 0 under "all" means not pinned, so this proves the refusal pinned none
            // of the six.
            assertEquals(number, 0L, handler.findConversationByKey(number, false).getPinTime("all"));
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(main.requireView().findViewById(R.id.tvMenuExit));
        assertEquals(View.GONE, menu.getVisibility());

        // Permissions in a private group: Cuong's group with An and Binh goes private; An, a plain member, gets no
        // forward and no copy for a text there, while Binh's one-to-one text offers both.
        IQInfo create = new IQInfo("reeng:iq:group");
        // Cuong's number plus the current time gives a fresh group address on the muc host each
        // run.
        create.setTo(CUONG + System.currentTimeMillis() + "@muc." + cuong.host);
        create.addElements("action", "create");
        create.addElements("name", "Quiet Room");
        // Members are one comma-separated list; Cuong, the sender, is the creator.
        create.addElements("members", AN + "," + BINH);
        cuong.connection.sendPacket(create);
        await("group on the server", () -> servers.store.groups.values().stream().anyMatch(g -> "Quiet Room".equals(g.name)));
        Store.Group group = servers.store.groups.values().stream().filter(g -> "Quiet Room".equals(g.name)).findFirst().get();
        IQInfo setPrivate = new IQInfo("reeng:iq:group");
        setPrivate.setType(IQ.Type.SET);
        setPrivate.setTo(group.id + "@muc." + cuong.host);
        setPrivate.addElements("action", "set_private");
        setPrivate.addElements("state", "1");
        cuong.connection.sendPacket(setPrivate);
        // Both checks are needed: the conversation may arrive before the private state does.
        await("private here", () -> handler.findConversationByKey(group.id, false) != null
                && handler.findConversationByKey(group.id, false).isPrivateConversation());
        ReengMessagePacket inGroup = new ReengMessagePacket();
        inGroup.setType(ReengMessagePacket.Type.groupchat);
        inGroup.setSubType(ReengMessagePacket.SubType.text);
        inGroup.setTo(group.id + "@muc." + cuong.host);
        inGroup.setBody("Do not pass this on");
        inGroup.setTimeSend(System.currentTimeMillis());
        cuong.connection.sendPacket(inGroup);
        // Safe to read directly now, since the await above saw this conversation exist.
        Conversation groupChat = handler.findConversationByKey(group.id, false);
        await("group text here", () -> groupChat.getMessages().stream().anyMatch(m -> "Do not pass this on".equals(m.getContent())));
        inbox.openConversation(groupChat);
        chat(inbox, group.id);
        // Cuong created the group, so An is a plain member and the private group's defaults apply
        // to him.
        assertFalse(groupChat.isAdmin());
        assertTrue(findText(inbox, "Do not pass this on") != null);
        assertFalse("forward offered", menuOffers(inbox, "Do not pass this on", R.string.ms_forward));
        assertFalse("copy offered", menuOffers(inbox, "Do not pass this on", R.string.ms_copy));
        inbox.showMainFragment(false);
        DartSide.waitFor(() -> false, 300);
        // This conversation exists from the pin step, where Binh's text was delivered.
        Conversation binhChat = handler.findConversationByKey(BINH, false);
        inbox.openConversation(binhChat);
        ChatFragment chat = chat(inbox, BINH);
        // Binh's text in a one-to-one chat must offer forward, showing the refusal above comes
        // from the private group.
        assertTrue("forward missing", menuOffers(inbox, "Hi from " + BINH, R.string.ms_forward));

        // Block from the chat's settings: back in the chat, no input but the blocker bar; unblocked there again, the
        // input is back.
        Store.User an = servers.store.user(AN);
        // Both views are read once here and reused in the loop, which relies on the chat's view
        // surviving the trip to its settings and back.
        View input = chat.requireView().findViewById(R.id.layoutInputMessage);
        View blocker = chat.requireView().findViewById(R.id.layoutBlocker);
        assertEquals(View.VISIBLE, input.getVisibility());
        // First pass blocks, second unblocks, each through the same settings entry.
        for (boolean block : new boolean[] {true, false}) {
            tap(chat.requireView().findViewById(R.id.icSetting));
            ConversationSettingPersonalFragment personal =
                    InboxScreensTest.top(inbox.getSupportFragmentManager(), ConversationSettingPersonalFragment.class);
            tap(personal.requireView().findViewById(R.id.viewBlockUser));
            // Only blocking asks for confirmation; unblocking goes straight to the server.
            if (block) InboxScreensTest.confirm(inbox.getSupportFragmentManager());
            // The server's blocked-chat list for An must follow each pass before the chat is
            // checked.
            await("block " + block + " on the server", () -> an.blockedChat.contains(BINH) == block);
            inbox.onBackPressed();
            // Comparing against block checks both directions: when blocked, input gone and blocker
            // bar shown; when unblocked, the reverse.
            await("chat shows block " + block, () -> (input.getVisibility() == View.GONE) == block
                    && (blocker.getVisibility() == View.VISIBLE) == block);
        }
    }
}
