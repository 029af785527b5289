package com.jalrolix.mochasdknew.ui;

import static com.jalrolix.mochasdknew.ui.GroupScreensTest.await;
import static com.jalrolix.mochasdknew.ui.GroupScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.ReengAccountHandler;
import com.jalrolix.core.handler.StoredResendTest;
import com.jalrolix.core.handler.contact.ContactHandler;
import com.jalrolix.core.handler.contact.ContactLocalSourceImp;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalEntity;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalUtils;
import com.jalrolix.mochasdknew.ui.blocked_chat.BlockedChatFragment;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment;
import com.jalrolix.mochasdknew.ui.conversations.ConversationListFragment;
import com.jalrolix.mochasdknew.ui.main.MainFragment;
import com.jalrolix.mochasdknew.ui.profile_user.ProfileUserFragment;
import com.jalrolix.mochasdknew.ui.setting.SettingFragment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rest of the inbox's jobs, on a device where an earlier run left An logged in with his address book
 * (Binh, Cuong) synced: a peer's typing shows on the inbox row and clears; a change of the address book reaches the
 * server as addContact/v3 and removeContact/v3 and the contacts page; Binh blocked from his profile is listed under
 * settings → blocked chats and unblocked there, after which his texts arrive again; the end-to-end switch of the
 * one-to-one settings (the server's config enables it) tells Binh each change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InboxScreensRestTest.EarlierRun.class)
public class InboxScreensRestTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static final String CUONG = "0912000003";
    private static final String DUNG = "0912000004";
    private static LocalServers servers;

    /** The host app started where an earlier run left An logged in and the address book in the database. */
    public static class EarlierRun extends Application {
        @Override
        public void onCreate() {
            GroupScreensTest.DeviceContacts.rows.clear();
            GroupScreensTest.DeviceContacts.rows.add(new String[] {"Binh Tran", BINH});
            GroupScreensTest.DeviceContacts.rows.add(new String[] {"Cuong Le", CUONG});
            Robolectric.setupContentProvider(GroupScreensTest.DeviceContacts.class, "com.android.contacts");
            shadowOf(this).grantPermissions(Manifest.permission.READ_CONTACTS);
            ReengAccountHandler accounts = StoredResendTest.logIn(this, servers);
            EncryptSharePreferenceUtil prefs = EncryptSharePreferenceUtil.Companion.getInstance(this);
            // The earlier run's first sync: the device's rows as the app reads them, stored, and uploaded.
            prefs.putBoolean("is_first_sync_contact", false);
            prefs.putBoolean("get_all_information_success", true);
            MochaSDKDB db = MochaSDKDB.Companion.getInstance(this);
            ContactLocalSourceImp device = new ContactLocalSourceImp(this, db, accounts);
            try {
                Executors.newSingleThreadExecutor().submit(() -> { // Room refuses the main thread
                    db.contactDao().insert(device.loadAllContactFromDevice());
                    List<PhoneNumber> phones = device.loadAllPhoneNumberFromDevice();
                    for (PhoneNumber p : phones) {
                        p.setRawNumber(p.getJidNumber());
                        p.setNameUnicode(p.getName());
                        p.setContact(true); // made before the SDK starts here: as the earlier run's started SDK made it
                    }
                    db.phoneNumberDao().insert(phones);
                    return null;
                }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("src/test/resources/engine/data.json"); // its chat config enables end-to-end
        Store.User an = servers.store.user(AN);
        an.sessionToken = StoredResendTest.SESSION;
        an.contacts.addAll(List.of(BINH, CUONG));
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    private static String text(View row) {
        return InboxScreensTest.text(row, R.id.tvContent);
    }

    @Test
    public void typingBlockedListContactChangesAndEndToEndSwitch() throws Exception {
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an"); // the stored user opens straight away
        Store.User an = servers.store.user(AN);
        Peer binh = new Peer(servers, BINH);
        MainFragment main = InboxScreensTest.main(inbox);
        ConversationListFragment conversations =
                (ConversationListFragment) main.getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView list = conversations.requireView().findViewById(R.id.recyclerViewConversation);

        // Typing: Binh's row says so while he types, then shows his last text again.
        binh.sendText(AN, "Chao An");
        await("Binh's row", () -> InboxScreensTest.row(list, "Binh Tran") != null
                && "Chao An".equals(text(InboxScreensTest.row(list, "Binh Tran"))));
        ReengEventPacket typing = new ReengEventPacket();
        typing.setType(ReengMessagePacket.Type.chat);
        typing.setSubType(ReengMessagePacket.SubType.typing);
        typing.setTo(AN + "@" + binh.host + "/reeng");
        binh.connection.sendPacket(typing);
        String typingText = inbox.getString(R.string.ms_typing);
        await("typing on the row " + InboxScreensTest.rows(list),
                () -> typingText.equals(text(InboxScreensTest.row(list, "Binh Tran"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the app drops typing after 4 s
        await("typing cleared " + InboxScreensTest.rows(list), () -> "Chao An".equals(text(InboxScreensTest.row(list, "Binh Tran"))));

        // The address book changes (Cuong goes, Dung comes): addContact/v3 and removeContact/v3 reach the server,
        // and the contacts page follows.
        GroupScreensTest.DeviceContacts.rows.set(1, new String[] {"Dung Pham", DUNG});
        inbox.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        await("contacts on the server " + an.contacts, () -> an.contacts.contains(DUNG) && !an.contacts.contains(CUONG));
        ((ViewPager2) main.requireView().findViewById(R.id.viewPager)).setCurrentItem(MainFragment.PAGE_CONTACT, false);
        await("contacts page shows Dung", () -> GroupScreensTest.findText(inbox, "Dung Pham") != null);
        await("contacts page without Cuong", () -> GroupScreensTest.findText(inbox, "Cuong Le") == null);
        ((ViewPager2) main.requireView().findViewById(R.id.viewPager)).setCurrentItem(MainFragment.PAGE_CONVERSATION, false);
        DartSide.waitFor(() -> false, 200);

        // Binh's chat → his name → profile → block (confirmed): the server keeps it.
        tap(InboxScreensTest.row(list, "Binh Tran"));
        await("Binh's chat", () -> InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class) != null);
        ChatFragment chat = InboxScreensTest.top(inbox.getSupportFragmentManager(), ChatFragment.class);
        tap(chat.requireView().findViewById(R.id.tvNameConversation));
        ProfileUserFragment profile = InboxScreensTest.top(inbox.getSupportFragmentManager(), ProfileUserFragment.class);
        assertNotNull("no profile screen", profile);
        tap(profile.requireView().findViewById(R.id.btnBlockUser));
        InboxScreensTest.confirm(inbox.getSupportFragmentManager());
        ConversationHandler handler = ConversationHandler.Companion.getInstance(inbox);
        await("blocked on the server", () -> an.blockedChat.contains(BINH) && handler.isBlockUser(BINH));

        // Settings → blocked chats lists Binh; unblocking there reaches the server, and his texts arrive again.
        inbox.showMainFragment(false);
        DartSide.waitFor(() -> false, 300);
        tap(InboxScreensTest.main(inbox).requireView().findViewById(R.id.icSetting));
        SettingFragment settings = InboxScreensTest.top(inbox.getSupportFragmentManager(), SettingFragment.class);
        assertNotNull("no settings screen", settings);
        tap(settings.requireView().findViewById(R.id.viewBlockedChat));
        BlockedChatFragment blocked = InboxScreensTest.top(inbox.getSupportFragmentManager(), BlockedChatFragment.class);
        RecyclerView blockedList = blocked.requireView().findViewById(R.id.recyclerView);
        await("Binh listed", () -> {
            InboxScreensTest.row(blockedList, "");
            return blockedList.getChildCount() == 1;
        });
        TextView title = blockedList.getChildAt(0).findViewById(R.id.tvTitle);
        assertTrue(String.valueOf(title.getText()), List.of(BINH, "Tran Thi Binh", "Binh Tran").contains(String.valueOf(title.getText())));
        tap(blockedList.getChildAt(0).findViewById(R.id.btnAction));
        await("unblocked on the server", () -> !an.blockedChat.contains(BINH) && !handler.isBlockUser(BINH));
        await("row gone", () -> {
            InboxScreensTest.row(blockedList, "");
            return blockedList.getChildCount() == 0;
        });
        binh.sendText(AN, "Lai day roi");
        Conversation binhChat = handler.findConversationByKey(BINH, false);
        await("arrives again", () -> binhChat.getMessages().stream().anyMatch(m -> "Lai day roi".equals(m.getContent())));

        // End-to-end: Binh's pre-key reaches An (the server hands it to those whose address book holds him); the
        // one-to-one settings then offer the switch, and each tap tells Binh.
        SignalEntity binhKeys = new SignalEntity(("PRE_" + BINH).hashCode(), ("SIGNED_" + BINH).hashCode(), BINH);
        String binhBundle = SignalUtils.preKeyBundle2String(binhKeys.getPreKey());
        IQInfo upload = new IQInfo("reeng:iq:e2e");
        upload.setType(IQ.Type.SET);
        upload.addElements("clientType", "Android");
        upload.addElements("e2e_prekey", binhBundle);
        binh.connection.sendPacket(upload);
        PhoneNumber binhContact = ContactHandler.Companion.getInstance(inbox).findPhoneNumberInMem(BINH, "");
        await("Binh's pre-key here", () -> binhBundle.equals(binhContact.getPreKey()));
        inbox.addFragmentWithSlide(ConversationSettingPersonalFragment.Companion.newInstance(BINH), true, null);
        DartSide.waitFor(() -> false, 300);
        ConversationSettingPersonalFragment personal =
                InboxScreensTest.top(inbox.getSupportFragmentManager(), ConversationSettingPersonalFragment.class);
        View e2eRow = personal.requireView().findViewById(R.id.viewE2eConfig);
        SwitchCompat e2eSwitch = personal.requireView().findViewById(R.id.swE2eConfig);
        await("end-to-end row shown", () -> e2eRow.getVisibility() == View.VISIBLE && e2eSwitch.isChecked());
        tap(e2eRow);
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.enable_e2e && p.getStateEnableE2E() == 0);
        await("switch off", () -> !e2eSwitch.isChecked() && !binhChat.isEnableEncrypt());
        tap(e2eRow);
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.enable_e2e && p.getStateEnableE2E() == 1);
        await("switch on", () -> e2eSwitch.isChecked() && binhChat.isEnableEncrypt());
        assertFalse(handler.isBlockUser(BINH));
        assertEquals(BINH, binhChat.getConversationKey());
    }
}
