package com.jalrolix.mochasdknew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment;
import com.jalrolix.mochasdknew.ui.conversations.ConversationListFragment;
import com.jalrolix.mochasdknew.ui.conversations.ListGroupFragment;
import com.jalrolix.mochasdknew.ui.dialog.DialogConfirm;
import com.jalrolix.mochasdknew.ui.input_pin.InputPinFragment;
import com.jalrolix.mochasdknew.ui.main.MainFragment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.IQInfo;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The inbox as a user reaches it: conversation and group pages fill from the database, the
 * chat server and mucroom/getlist/v2, follow new messages live with their unread badges and the host's count; select
 * mode pins, marks read, deletes (after the confirm) and hides behind a PIN that a hidden conversation then asks for;
 * one-to-one settings show again, mute, block (messages stop) and unblock; the PIN is changed and reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InboxScreensTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    static void await(String what, BooleanSupplier done) {
        assertTrue("timed out: " + what, DartSide.waitFor(done, 15_000));
    }

    static void await(RecyclerView list, String what, BooleanSupplier done) {
        assertTrue("timed out: " + what + " " + rows(list), DartSide.waitFor(done, 15_000));
    }


    static MainFragment main(MainChatActivity inbox) {
        return (MainFragment) inbox.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
    }

    /** The list row (item view) whose name reads name, or null. */
    static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView tvName = child.findViewById(R.id.tvName);
            if (tvName != null && name.equals(String.valueOf(tvName.getText()))) return child;
        }
        return null;
    }

    /** What the list shows, for failure messages. */
    static String rows(RecyclerView list) {
        row(list, "");
        StringBuilder out = new StringBuilder("[" + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getItemCount()));
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.tvName) != null) {
                out.append(" | ").append(text(child, R.id.tvName)).append(": ").append(text(child, R.id.tvContent))
                        .append(" (").append(text(child, R.id.tvUnread)).append(")");
            }
        }
        return out.append("]").toString();
    }

    static String text(View row, int id) {
        View v = row.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) v).getText()) : "";
    }

    /** The last fragment of the type, in fm or in a fragment's child manager. */
    static <T extends Fragment> T top(FragmentManager fm, Class<T> type) {
        for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
            Fragment f = fm.getFragments().get(i);
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? top(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static void typePin(InputPinFragment pin, String digits) {
        EditText edit = pin.requireView().findViewById(R.id.editInput);
        for (char c : digits.toCharArray()) edit.append(String.valueOf(c));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the PIN is checked 150 ms later
        DartSide.waitFor(() -> false, 200);
    }

    static void confirm(FragmentManager fm) {
        DialogConfirm dialog = top(fm, DialogConfirm.class);
        assertNotNull("no confirm dialog", dialog);
        dialog.getView().findViewById(R.id.btnPositive).performClick();
        DartSide.waitFor(() -> false, 200);
    }

    @Test
    public void inboxListsFollowTheServerAndTheSelectMenuActs() throws Exception {
        DartSide dart = new DartSide();
        Peer cuong = new Peer(servers, "0912000003");
        // Cuong made a group with An before An opened the app: the group list comes from the server.
        IQInfo create = new IQInfo("reeng:iq:group");
        create.setTo("0912000003" + System.currentTimeMillis() + "@muc." + cuong.host);
        create.addElements("action", "create");
        create.addElements("name", "Team Hanoi");
        create.addElements("members", "0912000001,0912000002");
        cuong.connection.sendPacket(create);
        await("group on the server", () -> servers.store.groups.values().stream().anyMatch(g -> "Team Hanoi".equals(g.name)));

        // A group An joined long ago (its notices are long read): only mucroom/getlist/v2 tells of it.
        Store.Group old = new Store.Group();
        old.id = "0912000002" + 1_700_000_000_000L;
        old.name = "Old Friends";
        old.owner = "0912000002";
        old.members.addAll(List.of("0912000002", "0912000001"));
        old.admins.add("0912000002");
        servers.store.groups.put(old.id, old);

        MainChatActivity inbox = dart.openInbox("host-token-an");
        MainFragment main = main(inbox);
        ConversationListFragment conversations =
                (ConversationListFragment) main.getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView list = conversations.requireView().findViewById(R.id.recyclerViewConversation);

        // Live: a message from Binh brings his row with its badge.
        Peer binh = new Peer(servers, "0912000002");
        binh.sendText("0912000001", "Chao An");
        binh.sendText("0912000001", "Di an trua?");
        await(list, "Binh's row with 2 unread", () -> row(list, "0912000002") != null
                && "2".equals(text(row(list, "0912000002"), R.id.tvUnread)));
        assertEquals("Di an trua?", text(row(list, "0912000002"), R.id.tvContent));
        // The host asks for the count (its pushes race: see the report), and it is the group notice's 1 plus Binh's 2.
        DartSide.waitFor(() -> false, 300);
        dart.toDart.clear();
        dart.call(dart.activity.MOCHA_CHANNEL, "load_unread_count", null, 0);
        assertTrue(dart.toDart.toString(), DartSide.waitFor(() -> dart.toDart.stream().anyMatch(s -> s.endsWith("get_unread_count 3")), 10_000));

        // The group page lists the group from the server once it is shown.
        inbox.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.viewPager).setCurrentItem(MainFragment.PAGE_GROUP, false);
        ListGroupFragment groups = (ListGroupFragment) main.getChildFragmentManager().findFragmentByTag("f2");
        await("group rows", () -> groups.getRecyclerView() != null && row(groups.getRecyclerView(), "Team Hanoi") != null
                && row(groups.getRecyclerView(), "Old Friends") != null);
        inbox.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.viewPager).setCurrentItem(MainFragment.PAGE_CONVERSATION, false);
        DartSide.waitFor(() -> false, 100);

        // Select Binh's row → pin: the pin mark shows and the menu closes.
        row(list, "0912000002").performLongClick();
        View menu = main.requireView().findViewById(R.id.layoutMenuSelect);
        assertEquals(View.VISIBLE, menu.getVisibility());
        main.requireView().findViewById(R.id.tvMenuPin).performClick();
        await(list, "pinned", () -> row(list, "0912000002").findViewById(R.id.icPin).getVisibility() == View.VISIBLE);
        assertEquals(inbox.getString(R.string.ms_pin_one_conversation), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, menu.getVisibility());

        // Select → mark read: the badge goes and the host is told 0.
        row(list, "0912000002").performLongClick();
        main.requireView().findViewById(R.id.tvMenuMarkRead).performClick();
        await(list, "read", () -> "".equals(text(row(list, "0912000002"), R.id.tvUnread)));
        await("host's unread count 1", () -> dart.toDart.get(dart.toDart.size() - 1).endsWith("get_unread_count 1"));

        // Select → hide: no PIN yet, so confirm, then enter and re-enter one; the row leaves the list.
        row(list, "0912000002").performLongClick();
        main.requireView().findViewById(R.id.tvMenuHide).performClick();
        DartSide.waitFor(() -> false, 200);
        confirm(inbox.getSupportFragmentManager());
        InputPinFragment pin = top(inbox.getSupportFragmentManager(), InputPinFragment.class);
        assertNotNull(pin);
        typePin(pin, "1357");
        typePin(pin, "1357");
        ConversationHandler handler = ConversationHandler.Companion.getInstance(inbox);
        Conversation binhChat = handler.findConversationByKey("0912000002", false);
        await(list, "hidden", () -> binhChat.getHide() > 0 && row(list, "0912000002") == null);
        confirm(inbox.getSupportFragmentManager()); // "PIN set up": understood

        // The hidden conversation opens only after the PIN: a wrong one leaves the PIN screen up.
        inbox.openConversation(binhChat);
        DartSide.waitFor(() -> false, 300);
        InputPinFragment ask = top(inbox.getSupportFragmentManager(), InputPinFragment.class);
        assertNotNull(ask);
        typePin(ask, "0000");
        assertEquals(null, top(inbox.getSupportFragmentManager(), ChatFragment.class));
        typePin(ask, "1357");
        await("chat opened", () -> top(inbox.getSupportFragmentManager(), ChatFragment.class) != null);
        inbox.showMainFragment(false);
        DartSide.waitFor(() -> false, 200);

        // Cuong writes; select his row → delete asks first, then the row and the conversation go.
        cuong.sendText("0912000001", "Hello");
        await(list, "Cuong's row", () -> row(list, "0912000003") != null);
        row(list, "0912000003").performLongClick();
        main.requireView().findViewById(R.id.tvMenuDelete).performClick();
        DartSide.waitFor(() -> false, 200);
        assertTrue(row(list, "0912000003") != null);
        confirm(inbox.getSupportFragmentManager());
        await(list, "deleted", () -> row(list, "0912000003") == null && handler.findConversationByKey("0912000003", false) == null);
        assertFalse(menu.getVisibility() == View.VISIBLE);

        // Job 5, Binh's settings: show again (after the confirm), mute, block and unblock.
        Store.User an = servers.store.user("0912000001");
        inbox.addFragmentWithSlide(ConversationSettingPersonalFragment.Companion.newInstance("0912000002"), true, null);
        DartSide.waitFor(() -> false, 300);
        ConversationSettingPersonalFragment personal =
                top(inbox.getSupportFragmentManager(), ConversationSettingPersonalFragment.class);
        GroupScreensTest.tap(personal.requireView().findViewById(R.id.viewHideConversation));
        confirm(inbox.getSupportFragmentManager());
        await(list, "shown again", () -> binhChat.getHide() == 0 && row(list, "0912000002") != null);
        GroupScreensTest.tap(personal.requireView().findViewById(R.id.viewTurnOffNotify));
        await("muted on the server", () -> an.blockedPush.contains("0912000002"));
        GroupScreensTest.tap(personal.requireView().findViewById(R.id.viewBlockUser));
        confirm(inbox.getSupportFragmentManager());
        await("blocked on the server", () -> an.blockedChat.contains("0912000002") && handler.isBlockUser("0912000002"));
        binh.sendText("0912000001", "Con do khong?");
        DartSide.waitFor(() -> false, 1500);
        assertFalse(binhChat.getMessages().stream().anyMatch(m -> "Con do khong?".equals(m.getContent())));
        GroupScreensTest.tap(personal.requireView().findViewById(R.id.viewBlockUser));
        await("unblocked on the server", () -> !an.blockedChat.contains("0912000002"));
        binh.sendText("0912000001", "Gio thi sao?");
        await("arrives again", () -> binhChat.getMessages().stream().anyMatch(m -> "Gio thi sao?".equals(m.getContent())));

        // Job 6: change the PIN (old, new, again), hide Binh with it, then reset: the PIN goes, Binh shows again.
        EncryptSharePreferenceUtil prefs = EncryptSharePreferenceUtil.Companion.getInstance(inbox);
        inbox.addFragmentWithSlide(InputPinFragment.Companion.newInstance(2, null), true, null);
        DartSide.waitFor(() -> false, 300);
        InputPinFragment change = top(inbox.getSupportFragmentManager(), InputPinFragment.class);
        typePin(change, "1357");
        typePin(change, "2468");
        typePin(change, "2468");
        assertEquals("2468", prefs.getString("pin_hide_conversation"));
        GroupScreensTest.tap(personal.requireView().findViewById(R.id.viewHideConversation));
        InputPinFragment hideAgain = top(inbox.getSupportFragmentManager(), InputPinFragment.class);
        typePin(hideAgain, "2468");
        await("hidden with the new PIN", () -> binhChat.getHide() > 0);
        inbox.addFragmentWithSlide(InputPinFragment.Companion.newInstance(2, null), true, null);
        DartSide.waitFor(() -> false, 300);
        InputPinFragment reset = top(inbox.getSupportFragmentManager(), InputPinFragment.class);
        GroupScreensTest.tap(reset.requireView().findViewById(R.id.btnResetPin));
        DialogConfirm resetDialog = top(inbox.getSupportFragmentManager(), DialogConfirm.class);
        GroupScreensTest.tap(resetDialog.requireView().findViewById(R.id.btnNegative));
        assertEquals(null, prefs.getString("pin_hide_conversation"));
        await("shown after the reset", () -> binhChat.getHide() == 0);
    }
}
