package com.jalrolix.mochasdknew.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.contact.ContactHandler;
import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.contact.ContactFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ChangeNameGroupDialog;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ManagerPermissionGroupFragment;
import com.jalrolix.mochasdknew.ui.qrcode.QRCodeInviteToGroupFragment;
import com.jalrolix.mochasdknew.ui.create_group.CreateGroupFragment;
import com.jalrolix.mochasdknew.ui.main.MainFragment;
import com.jalrolix.mochasdknew.ui.manager_member.ManagerMemberFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Contacts, groups and invites as a user reaches them: the device's contacts go to the server,
 * show who is a user, are searched, open chats, official accounts, and a non-user gets told; a group made from the
 * contact picker (name, members, avatar) reaches its members, and its settings (rename, mute, make admin, kick,
 * permissions, private, invite link, approving a pending join, disband) reach them through the servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupScreensTest {

    /** The device's address book: rows the test puts in (name, number), served as the contacts provider does. */
    public static class DeviceContacts extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean phones = uri.getPath().contains("phones");
            for (int i = 0; i < rows.size(); i++) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case "_id": values[c] = phones ? 100 + i : i + 1; break;
                        case "contact_id": values[c] = i + 1; break;
                        case "display_name": values[c] = rows.get(i)[0]; break;
                        case "data1": values[c] = rows.get(i)[1]; break;
                        default: values[c] = 0;
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    static void await(String what, java.util.function.BooleanSupplier done) {
        assertTrue("timed out: " + what, DartSide.waitFor(done, 15_000));
    }

    /** A tap as a user makes it: some time after the last one (the screens drop double taps). */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.performClick();
        DartSide.waitFor(() -> false, 200);
    }

    /** The row of list whose name view reads name. */
    static View row(RecyclerView list, String name) {
        View found = InboxScreensTest.row(list, name);
        assertNotNull(name + " not in " + InboxScreensTest.rows(list), found);
        return found;
    }

    /** Lays the screen out (lists bind their rows then) and finds the view showing text. */
    static TextView findText(android.app.Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            TextView found = findText(root, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps what shows text (or the nearest parent that takes taps), as a user taps a menu entry. */
    static void tapText(android.app.Activity activity, String text) {
        TextView shown = findText(activity, text);
        assertNotNull("nothing shows " + text, shown);
        View target = shown;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        tap(target);
    }

    /** The inbox's New button, then the entry of its menu titled entry: the contact screen that opens. */
    public static ContactFragment fromNew(MainChatActivity inbox, int entry) {
        tap(InboxScreensTest.main(inbox).requireView().findViewById(R.id.icNewConversation));
        tapText(inbox, inbox.getString(entry));
        DartSide.waitFor(() -> false, 300);
        return InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class);
    }

    /** The list row holding view. */
    static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    @Test
    public void contactsSyncAndAGroupIsMadeAndRunFromItsScreens() throws Exception {
        DeviceContacts.rows.add(new String[] {"Binh Tran", "0912 000 002"});
        DeviceContacts.rows.add(new String[] {"Cuong Le", "+84912000003"});
        DeviceContacts.rows.add(new String[] {"Dung Pham", "0987000004"});
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        Peer binh = new Peer(servers, "0912000002");
        Peer cuong = new Peer(servers, "0912000003");

        // Job 2: the device's numbers reach the server in its form; the contact screen names the users.
        Store.User an = servers.store.user("0912000001");
        await("contacts on the server " + an.contacts, () -> an.contacts.containsAll(List.of("0912000002", "0912000003")));
        MainFragment main = InboxScreensTest.main(inbox);
        ContactFragment contacts = fromNew(inbox, R.string.ms_my_contact);
        assertEquals(ContactFragment.MY_CONTACT_ACTION, contacts.getAction());
        RecyclerView contactList = contacts.requireView().findViewById(R.id.recyclerView);
        await("contact rows", () -> InboxScreensTest.row(contactList, "Binh Tran") != null);
        assertEquals(View.VISIBLE, row(contactList, "Binh Tran").findViewById(R.id.icVoiceCall).getVisibility());
        assertEquals(View.GONE, row(contactList, "Dung Pham").findViewById(R.id.icVoiceCall).getVisibility());
        // Official accounts (config/getOfficialAccount/v2): opening one opens its chat.
        await("official account box", () -> findText(inbox, "City News") != null);
        tapText(inbox, "City News");
        await("official account's chat", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null);
        assertEquals("citynews", InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class).getConversationKey());
        inbox.onBackPressed();
        DartSide.waitFor(() -> false, 300);
        // A contact's row opens the chat with them.
        tap(row(contactList, "Binh Tran"));
        await("Binh's chat", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null
                && "0912000002".equals(InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class).getConversationKey()));
        inbox.showMainFragment(false);
        DartSide.waitFor(() -> false, 300);
        // A number that is not a user, from the contacts page: the server's answer says so.
        ((androidx.viewpager2.widget.ViewPager2) main.requireView().findViewById(R.id.viewPager)).setCurrentItem(MainFragment.PAGE_CONTACT, false);
        await("contacts page", () -> findText(inbox, "Dung Pham") != null);
        tapText(inbox, "Dung Pham");
        await("not a user", () -> findText(inbox, inbox.getString(R.string.ms_notify_title)) != null);
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        ((androidx.viewpager2.widget.ViewPager2) main.requireView().findViewById(R.id.viewPager)).setCurrentItem(MainFragment.PAGE_CONVERSATION, false);

        // Job 3: with the host's switch off (and An on no whitelist) the New message list offers no new group; with
        // it on, its top row opens the picker for a new group → pick Binh and Cuong → name and avatar → create.
        DartSide.hostSwitches(servers, false);
        RecyclerView offList = fromNew(inbox, R.string.ms_new_message).requireView().findViewById(R.id.recyclerView);
        await("new-message rows", () -> InboxScreensTest.row(offList, "Binh Tran") != null);
        assertNull(findText(offList, inbox.getString(R.string.ms_create_group)));
        inbox.onBackPressed();
        DartSide.hostSwitches(servers, true);
        RecyclerView newList = fromNew(inbox, R.string.ms_new_message).requireView().findViewById(R.id.recyclerView);
        await("new-group row", () -> InboxScreensTest.row(newList, "Binh Tran") != null);
        tapText(inbox, inbox.getString(R.string.ms_create_group));
        DartSide.waitFor(() -> false, 300);
        ContactFragment pick = InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class);
        assertEquals(ContactFragment.CREATE_GROUP_ACTION, pick.getAction());
        RecyclerView pickList = pick.requireView().findViewById(R.id.recyclerView);
        await("pick rows", () -> InboxScreensTest.row(pickList, "Binh Tran") != null);
        // Search from two characters on.
        EditText search = pick.requireView().findViewById(R.id.edtSearch);
        search.setText("Bi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await("search " + InboxScreensTest.rows(pickList), () -> InboxScreensTest.row(pickList, "Cuong Le") == null
                && InboxScreensTest.row(pickList, "Binh Tran") != null);
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await("all again", () -> InboxScreensTest.row(pickList, "Cuong Le") != null);
        tap(row(pickList, "Binh Tran"));
        tap(row(pickList, "Cuong Le"));
        tap(pick.requireView().findViewById(R.id.tvSend));
        CreateGroupFragment create = InboxScreensTest.top(inbox.getSupportFragmentManager(), CreateGroupFragment.class);
        assertNotNull(create);
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Files.write(avatar.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        inbox.cropImageAvatarSuccess(avatar.getPath()); // what the crop screen hands back on Save
        ((EditText) create.requireView().findViewById(R.id.edtGroupName)).setText("Picnic");
        int files = servers.store.files.size();
        tap(create.requireView().findViewById(R.id.tvCreate));
        await("group on the server", () -> servers.store.groups.values().stream().anyMatch(g -> "Picnic".equals(g.name)));
        Store.Group group = servers.store.groups.values().stream().filter(g -> "Picnic".equals(g.name)).findFirst().get();
        assertTrue(group.members.containsAll(List.of("0912000001", "0912000002", "0912000003")));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.create && "Picnic".equals(p.getBody()));
        cuong.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.create);
        await("chat of the group", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null);
        await("avatar uploaded", () -> servers.store.files.size() > files);
        ConversationHandler handler = ConversationHandler.Companion.getInstance(inbox);
        Conversation conversation = handler.findConversationByKey(group.id, false);

        // Its settings: rename reaches the members.
        inbox.addFragmentWithSlide(ConversationSettingFragment.Companion.newInstance(group.id), true, null);
        DartSide.waitFor(() -> false, 300);
        ConversationSettingFragment settings = InboxScreensTest.top(inbox.getSupportFragmentManager(), ConversationSettingFragment.class);
        tap(settings.requireView().findViewById(R.id.viewChangeName));
        ChangeNameGroupDialog rename = InboxScreensTest.top(inbox.getSupportFragmentManager(), ChangeNameGroupDialog.class);
        ((EditText) rename.requireView().findViewById(R.id.edtGroupName)).setText("Picnic Sunday");
        tap(rename.requireView().findViewById(R.id.btnRight));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.rename && "Picnic Sunday".equals(p.getBody()));
        assertEquals("Picnic Sunday", group.name);
        await("renamed here", () -> "Picnic Sunday".equals(((TextView) settings.requireView().findViewById(R.id.tvName)).getText().toString()));

        // Mute: block/setBlockPush/v6 keeps it on the server; the label follows.
        tap(settings.requireView().findViewById(R.id.viewTurnOffNotify));
        await("muted on the server", () -> an.blockedPush.contains(group.id));
        assertTrue(handler.isBlockPushChat(group.id));

        // Members: make Binh admin, then kick Cuong; each reaches them through the chat server's notices.
        tap(settings.requireView().findViewById(R.id.viewManagerMember));
        ManagerMemberFragment members = InboxScreensTest.top(inbox.getSupportFragmentManager(), ManagerMemberFragment.class);
        assertNotNull(members);
        DartSide.waitFor(() -> false, 300);
        tap(rowOf(findText(inbox, "Cuong Le")).findViewById(R.id.icMenu));
        tapText(inbox, inbox.getString(R.string.ms_kick_out_of_group));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        cuong.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.kick && "0912000003".equals(p.getBody()));
        assertEquals(List.of("0912000001", "0912000002"), group.members);
        await("Cuong gone here", () -> !conversation.getMembers().contains("0912000003"));
        // Cuong asks to come back by the group's link (his app's invite-group/addPendingMember): he waits in
        // Pending. The screen reloads the Pending list on a member change (here, making Binh admin), and An
        // approves him there (invite-group/setAction).
        group.pending.add("0912000003");
        tap(rowOf(findText(inbox, "Binh Tran")).findViewById(R.id.icMenu));
        tapText(inbox, inbox.getString(R.string.ms_make_admin));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.make_admin && "0912000002".equals(p.getBody()));
        assertTrue(group.admins.contains("0912000002"));
        androidx.viewpager2.widget.ViewPager2 tabs = members.requireView().findViewById(R.id.viewPager);
        await("Pending tab", () -> tabs.getAdapter().getItemCount() == 3);
        tabs.setCurrentItem(2, false);
        TextView[] cuongRow = new TextView[1];
        await("pending row", () -> {
            findText(inbox, "\u0001"); // lays the screen out
            cuongRow[0] = findText(members.requireView(), "Le Van Cuong");
            if (cuongRow[0] == null) cuongRow[0] = findText(members.requireView(), "Cuong Le");
            return cuongRow[0] != null;
        });
        tap(rowOf(cuongRow[0]).findViewById(R.id.btnApprove));
        await("approved", () -> group.members.contains("0912000003") && group.pending.isEmpty());
        inbox.onBackPressed();
        DartSide.waitFor(() -> false, 300);

        // Member permissions: no "send any message" → settingApp/setGroupPermission keeps it, the group here too.
        tap(settings.requireView().findViewById(R.id.viewManagerPermission));
        ManagerPermissionGroupFragment permissions =
                InboxScreensTest.top(inbox.getSupportFragmentManager(), ManagerPermissionGroupFragment.class);
        tap(permissions.requireView().findViewById(R.id.swSendAnyMessage));
        tap(permissions.requireView().findViewById(R.id.btnDone));
        await("permission on the server " + group.permissions, () -> "0".equals(group.permissions.get("sendAnyMessage")));
        assertEquals("1", group.permissions.get("forwardMessage"));
        await("permission here", () -> !conversation.isPermissionGroupSendAnyMessage());
        await("back in the settings", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ManagerPermissionGroupFragment.class) == null
                && settings.getView() != null);

        // Private group: the switch reaches the members.
        tap(settings.requireView().findViewById(R.id.viewControlPrivate));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.set_private && "1".equals(p.getBody()));
        assertEquals(1, group.privateState);

        // Job 4: the invite link is made (invite-group/setLinkState) and shown.
        tap(settings.requireView().findViewById(R.id.viewQRCode));
        QRCodeInviteToGroupFragment qr = InboxScreensTest.top(inbox.getSupportFragmentManager(), QRCodeInviteToGroupFragment.class);
        DartSide.waitFor(() -> false, 500);
        tap(qr.requireView().findViewById(R.id.btnCreateLink));
        await("link on", () -> group.linkState == 1);
        await("link shown", () -> qr.requireView().findViewById(R.id.btnShareLink).getVisibility() == View.VISIBLE);
        inbox.onBackPressed();
        DartSide.waitFor(() -> false, 300);
        // Disband (An owns it): the members hear it.
        tap(settings.requireView().findViewById(R.id.viewDisbandGroup));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.dissolve);
        assertTrue(!servers.store.groups.containsKey(group.id));
        await("disband notice", () -> com.jalrolix.mochasdknew.util.Utils.INSTANCE.getContentMessageNotify(inbox,
                conversation.getMessages().get(conversation.getMessages().size() - 1)).contains("disbanded"));

        // Presences: a contact who leaves is seen offline, with when he was last online (a plain "available"
        // presence is only logged by the code; online state comes with other sub-types).
        PhoneNumber binhContact = ContactHandler.Companion.getInstance(inbox).findPhoneNumberInMem("0912000002", "");
        long before = binhContact.getLastOnline();
        binh.connection.disconnect();
        await("offline with last seen", () -> !binhContact.isOnline() && binhContact.getLastOnline() > before);
    }
}
