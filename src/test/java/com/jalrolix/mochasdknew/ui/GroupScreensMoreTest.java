/*
 * One end-to-end Robolectric test of the group settings screen and the contact-sharing flows,
 * driven through MainChatActivity against local servers started once for the class. Device
 * contacts are seeded into a content provider, and the inbox is opened for user 0912000001, who
 * then creates a group with Binh from the picker and sends it a text. Contact sharing, adding
 * members, changing the avatar, the background picker, search, deleting history and leaving
 * follow, with a broadcast to Binh and Cuong at the end. Each step is checked on the server's
 * Store, on packets that the two Peer connections receive, or on local conversation state. The
 * steps depend on their order: search finds the first text, delete history then removes it, and
 * leaving needs the membership built earlier.
 */
package com.jalrolix.mochasdknew.ui;

import static com.jalrolix.mochasdknew.ui.GroupScreensTest.await;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.row;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.contact.ContactFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingFragment;
import com.jalrolix.mochasdknew.ui.create_group.CreateGroupFragment;
import com.jalrolix.mochasdknew.ui.crop_image.AvatarGroupCropFragment;
import com.jalrolix.mochasdknew.ui.dialog.DialogSearchMessage;
import com.jalrolix.mochasdknew.ui.image_browser.ChangeBackgroundChatActivity;
import com.jalrolix.mochasdknew.ui.search_message.SearchMessageActivity;

import java.io.File;
import java.nio.file.Files;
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
 * The group settings screen's other jobs: add members, change avatar, chat background, search in
 * the conversation, delete history and leave, each reaching the other members where the code sends something; and
 * from the contacts' jobs, sharing contacts into a chat and a broadcast to several people.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupScreensMoreTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void groupSettingsReachTheMembersAndContactsAreSharedAndBroadcast() throws Exception {
        // Rows go into the static list that GroupScreensTest's provider reads, so they must be
        // added before the provider is registered under the contacts authority below.
        GroupScreensTest.DeviceContacts.rows.add(new String[] {"Binh Tran", "0912000002"});
        GroupScreensTest.DeviceContacts.rows.add(new String[] {"Cuong Le", "0912000003"});
        Robolectric.setupContentProvider(GroupScreensTest.DeviceContacts.class, "com.android.contacts");
        // Without READ_CONTACTS the app could not read the seeded rows, and the pickers would have
        // no "Binh Tran" or "Cuong Le" row to find.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        Peer binh = new Peer(servers, "0912000002");
        Peer cuong = new Peer(servers, "0912000003");
        Store.User an = servers.store.user("0912000001");
        // Waits until the server has stored both numbers as An's contacts, because the picker
        // lists below are awaited by these names.
        await("contacts on the server", () -> an.contacts.containsAll(List.of("0912000002", "0912000003")));

        // A group of An and Binh, made from the picker that the New message list's new-group row opens (the host's
        // switch on).
        DartSide.hostSwitches(servers, true);
        // Opens the New message list and keeps its RecyclerView, which holds the new-group row
        // shown with the host switch on.
        RecyclerView newList = GroupScreensTest.fromNew(inbox, R.string.ms_new_message).requireView().findViewById(R.id.recyclerView);
        await("new-group row", () -> InboxScreensTest.row(newList, "Binh Tran") != null);
        GroupScreensTest.tapText(inbox, inbox.getString(R.string.ms_create_group));
        // A condition that is always false makes waitFor simply pause for its whole timeout, here
        // 300 ms, so the fragment transaction can finish. The same pattern is used at each later
        // fixed pause.
        DartSide.waitFor(() -> false, 300);
        ContactFragment pick = InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class);
        RecyclerView pickList = pick.requireView().findViewById(R.id.recyclerView);
        await("pick rows", () -> InboxScreensTest.row(pickList, "Binh Tran") != null);
        // Selects Binh, then Send moves on to the group-creation screen with him as the chosen
        // member.
        tap(row(pickList, "Binh Tran"));
        tap(pick.requireView().findViewById(R.id.tvSend));
        CreateGroupFragment create = InboxScreensTest.top(inbox.getSupportFragmentManager(), CreateGroupFragment.class);
        ((EditText) create.requireView().findViewById(R.id.edtGroupName)).setText("Trip");
        tap(create.requireView().findViewById(R.id.tvCreate));
        // The group is found on the server by its name, "Trip". Its id is then used to find the
        // local conversation, to open the settings screen and to tell the group chat apart from
        // the broadcast chat.
        await("group on the server", () -> servers.store.groups.values().stream().anyMatch(g -> "Trip".equals(g.name)));
        Store.Group group = servers.store.groups.values().stream().filter(g -> "Trip".equals(g.name)).findFirst().get();
        await("chat of the group", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null);
        ChatFragment chat = InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class);
        ((EditText) chat.requireView().findViewById(R.id.edtInputMessage)).setText("Hen gap o ho Tay");
        chat.requireView().findViewById(R.id.icSendMessage).performClick();
        // Binh, as a member, must receive the exact text through the server. This message is also
        // what the later search finds and what deleting the history removes.
        binh.await(ReengMessagePacket.class, p -> "Hen gap o ho Tay".equals(p.getBody()));
        // Share contacts (the chat's panel → pick → the chat sends a contact card): Binh gets Cuong's card.
        chat.onFuncBottom(2);
        // onFuncBottom(2) opens the share picker through a fragment transaction, so this pause
        // lets it reach the top of the stack.
        DartSide.waitFor(() -> false, 300);
        ContactFragment share = InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class);
        // The same ContactFragment class serves several flows, and its action tells them apart:
        // send-contact here, add-member and broadcast later.
        assertEquals(ContactFragment.SEND_CONTACT_ACTION, share.getAction());
        RecyclerView shareList = share.requireView().findViewById(R.id.recyclerView);
        await("share rows", () -> InboxScreensTest.row(shareList, "Cuong Le") != null);
        tap(row(shareList, "Cuong Le"));
        tap(share.requireView().findViewById(R.id.tvSend));
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.contact
                && "Cuong Le".equals(p.getName()) && "0912000003".equals(p.getTel()));
        ConversationHandler handler = ConversationHandler.Companion.getInstance(inbox);
        // Kept for the checks below, which read its members and joined flag after the server's
        // changes reach the app.
        Conversation conversation = handler.findConversationByKey(group.id, false);

        // The settings screen is opened directly with the group id rather than through the chat's
        // settings icon.
        inbox.addFragmentWithSlide(ConversationSettingFragment.Companion.newInstance(group.id), true, null);
        DartSide.waitFor(() -> false, 300);
        ConversationSettingFragment settings = InboxScreensTest.top(inbox.getSupportFragmentManager(), ConversationSettingFragment.class);

        // Add members: the picker in add mode → Cuong → done; Cuong is invited, Binh hears of it.
        tap(settings.requireView().findViewById(R.id.viewAddMember));
        ContactFragment add = InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class);
        assertEquals(ContactFragment.ADD_MEMBER_ACTION, add.getAction());
        RecyclerView addList = add.requireView().findViewById(R.id.recyclerView);
        await("add rows", () -> InboxScreensTest.row(addList, "Cuong Le") != null);
        tap(row(addList, "Cuong Le"));
        tap(add.requireView().findViewById(R.id.tvSend));
        // Checked in order: first server membership, then an invite packet at both Cuong and Binh,
        // then the local conversation's member list.
        await("Cuong a member", () -> group.members.contains("0912000003"));
        cuong.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.invite);
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.invite);
        await("Cuong here", () -> conversation.getMembers().contains("0912000003"));
        // The add picker must close before the settings views are tapped again.
        await("back in the settings", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ContactFragment.class) == null);

        // Change avatar: what the crop screen hands back → api/group/upload → the members hear of it.
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.jpg");
        // Writes a small file in the cache directory so that the crop and upload steps have a real
        // path to read.
        Files.write(avatar.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The upload is detected by the server's file count growing past this value.
        int files = servers.store.files.size();
        inbox.addFragment(AvatarGroupCropFragment.Companion.newInstance(avatar.getPath(), null), true, false); // as the gallery's pick opens it
        DartSide.waitFor(() -> false, 200);
        // Calls directly what the crop screen's Save would hand back, which starts the upload
        // through api/group/upload.
        inbox.cropImageAvatarSuccess(avatar.getPath()); // what the crop screen's Save hands back
        await("avatar uploaded", () -> servers.store.files.size() > files);
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.change_avatar);
        assertNotNull(group.avatar);
        // Both conditions must hold: the crop fragment is gone and the settings fragment still has
        // its view, so the taps below reach it.
        await("crop screen closed", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), AvatarGroupCropFragment.class) == null
                && settings.getView() != null);

        // Chat background: the picker screen opens with this conversation.
        tap(settings.requireView().findViewById(R.id.viewChangeBackground));
        // The background picker is started for a result, and its ms_key_data extra must contain
        // the group id.
        Intent background = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(ChangeBackgroundChatActivity.class.getName(), background.getComponent().getClassName());
        assertTrue(background.getStringExtra("ms_key_data").contains(group.id));

        // Search in the conversation: the screen asks for a key and lists the message that holds it.
        tap(settings.requireView().findViewById(R.id.viewSearchMessage));
        Intent searchIntent = shadowOf(inbox).getNextStartedActivity();
        // Robolectric only records the started intent, so the search activity is built and set up
        // from that intent here.
        SearchMessageActivity search = Robolectric.buildActivity(SearchMessageActivity.class, searchIntent).setup().get();
        DartSide.waitFor(() -> false, 200);
        DialogSearchMessage prompt = InboxScreensTest.top(search.getSupportFragmentManager(), DialogSearchMessage.class);
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        EditText key = findEdit(dialog.getWindow().getDecorView());
        key.setText("ho Tay");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView results = search.findViewById(R.id.recyclerResultSearch);
        // Exactly one result is expected: the earlier "Hen gap o ho Tay" text is the one message
        // searched for with "ho Tay".
        await("search result", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);

        // Delete history: after the confirm the messages are gone here (nothing is sent).
        tap(settings.requireView().findViewById(R.id.viewDeleteHistoryMessage));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        // The query runs off the main thread through supplyAsync and is joined for each poll. An
        // empty list means the matching message was deleted locally.
        await("history deleted", () -> java.util.concurrent.CompletableFuture.supplyAsync(() -> MessageHandlerImp.Companion
                .getInstance(inbox).getListMessageLikeContent(conversation, "ho Tay").isEmpty()).join());

        // Leave: the server drops An; the others hear it.
        tap(settings.requireView().findViewById(R.id.viewLeaveGroup));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        // Both remaining members must receive a leave packet before the server's member list is
        // checked for An's number.
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.leave);
        cuong.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.leave);
        assertFalse(group.members.contains("0912000001"));
        // The local conversation's joined flag turns false only after the server's change reaches
        // the app.
        await("left here", () -> !conversation.getJoined());
        // Returns to the main screen so that the New message list can be opened again for the
        // broadcast.
        inbox.showMainFragment(false);
        DartSide.waitFor(() -> false, 300);

        // Broadcast: the New message list's "send to several" row (below its new-group row; both leave the list)
        // → Binh and Cuong → a broadcast chat whose text reaches each of them.
        ContactFragment several = GroupScreensTest.fromNew(inbox, R.string.ms_new_message);
        RecyclerView severalList = several.requireView().findViewById(R.id.recyclerView);
        await("new-message rows", () -> InboxScreensTest.row(severalList, "Binh Tran") != null);
        GroupScreensTest.tapText(inbox, inbox.getString(R.string.ms_send_multiple_user_individually));
        // The same fragment instance switches to broadcast mode, so severalList is still its list.
        assertEquals(ContactFragment.CREATE_BROADCAST_ACTION, several.getAction());
        // The returned row is ignored; the call only lays out the list so that the two null checks
        // below look at current rows.
        InboxScreensTest.row(severalList, ""); // lays the list out
        assertNull(GroupScreensTest.findText(severalList, inbox.getString(R.string.ms_send_multiple_user_individually)));
        assertNull(GroupScreensTest.findText(severalList, inbox.getString(R.string.ms_create_group)));
        tap(row(severalList, "Binh Tran"));
        tap(row(severalList, "Cuong Le"));
        tap(several.requireView().findViewById(R.id.tvSend));
        // The top ChatFragment must have a key other than the group id, because the group's chat
        // fragment may also be on the stack.
        await("broadcast chat", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null
                && !group.id.equals(InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class).getConversationKey()));
        ChatFragment broadcast = InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class);
        ((EditText) broadcast.requireView().findViewById(R.id.edtInputMessage)).setText("Chuc mung nam moi");
        broadcast.requireView().findViewById(R.id.icSendMessage).performClick();
        // Each recipient must receive the same body, which shows that the broadcast sent the text
        // to both numbers.
        binh.await(ReengMessagePacket.class, p -> "Chuc mung nam moi".equals(p.getBody()));
        cuong.await(ReengMessagePacket.class, p -> "Chuc mung nam moi".equals(p.getBody()));
    }

    /**
     * Searches the view tree depth-first, in child order, and returns the first EditText it finds.
     * It returns null when the tree has none, which would make the setText call at the search step
     * fail.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findEdit(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
