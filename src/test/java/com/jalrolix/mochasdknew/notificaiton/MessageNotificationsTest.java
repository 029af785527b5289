package com.jalrolix.mochasdknew.notificaiton;

import static com.jalrolix.citizens.hanoi.DartSide.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.chat.ChatFragment;
import com.jalrolix.mochasdknew.ui.conversation_setting.ConversationSettingPersonalFragment;
import com.jalrolix.mochasdknew.ui.setting.NotificationSettingFragment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Message notifications as a logged-in user meets them: a text and a group message in conversations that aren't open
 * show the sender and the text; tapping one opens that conversation and clears it; a muted conversation, preview off
 * and "all off" (set on the settings screens) take effect; a new-user push shows its notification, which opens a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageNotificationsTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static final String CUONG = "0912000003";
    private static final String DUNG = "0912000004";
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("src/test/resources/engine/data.json");
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification posted for a conversation (under its own id), or null. */
    private static Notification shown(String key) {
        Conversation c = ConversationHandler.Companion.getInstance(RuntimeEnvironment.getApplication()).findConversationInMem(key);
        return c == null ? null : shadowOf(notifications()).getNotification((int) c.getId() + 1000);
    }

    private static Notification awaitShown(String key) {
        Notification[] n = new Notification[1];
        assertTrue("notification for " + key, DartSide.waitFor(() -> (n[0] = shown(key)) != null, 15_000));
        return n[0];
    }

    private static NotificationCompat.MessagingStyle.Message last(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> list =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
        return list.get(list.size() - 1);
    }

    /** Waits till the text is in An's database, then a while for any notification it would bring. */
    private static void awaitStored(ReengMessagePacket p) {
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(DartSide.waitFor(() -> {
            try {
                return Executors.newSingleThreadExecutor().submit(() -> conversations.getMochaSDKDB().messageDao()
                        .getMessageByPacketId(p.getPacketID())).get() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15_000));
        DartSide.waitFor(() -> false, 600);
    }

    /** Taps a view of the screen on top (past the double-tap guard) and lets it settle. */
    private static Fragment tap(MainChatActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        top(activity).requireView().findViewById(id).performClick();
        DartSide.waitFor(() -> false, 200);
        return top(activity);
    }

    /** Taps a notification: its content intent starts an activity, built here as Android would. */
    private static ActivityController<MainChatActivity> open(Notification n) throws Exception {
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainChatActivity.class, new Intent(started)).setup(); // the activity's own copy
    }

    private static ChatFragment chat(MainChatActivity activity) {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
    }

    @Test
    public void notificationsFollowTheSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("open_inbox_chat", Map.of("token", "host-token-an")).value);
        MainChatActivity inbox = Robolectric.buildActivity(MainChatActivity.class,
                shadowOf(dart.activity).getNextStartedActivity()).setup().get();
        Peer binh = new Peer(servers, BINH);
        Peer cuong = new Peer(servers, CUONG);

        // A text in a conversation that isn't open: its notification names the sender (not in An's contacts: by number)
        // and shows the text.
        binh.sendText(AN, "Chao An");
        Notification fromBinh = awaitShown(BINH);
        assertEquals("Chao An", last(fromBinh).getText().toString());
        assertEquals(BINH, last(fromBinh).getPerson().getName().toString());

        // A group message: the notification shows the group and the sender.
        IQInfo create = new IQInfo("reeng:iq:group");
        String groupId = CUONG + System.currentTimeMillis();
        create.setTo(groupId + "@muc." + cuong.host);
        create.addElements("action", "create");
        create.addElements("name", "Team Hanoi");
        create.addElements("members", AN + "," + BINH);
        cuong.connection.sendPacket(create);
        assertTrue(DartSide.waitFor(() -> ConversationHandler.Companion.getInstance(app).findConversationInMem(groupId) != null
                && "Team Hanoi".equals(ConversationHandler.Companion.getInstance(app).findConversationInMem(groupId).getGroupName()), 15_000));
        ReengMessagePacket toGroup = new ReengMessagePacket();
        toGroup.setType(ReengMessagePacket.Type.groupchat);
        toGroup.setSubType(ReengMessagePacket.SubType.text);
        toGroup.setTo(groupId + "@muc." + cuong.host);
        toGroup.setBody("Hello team");
        toGroup.setTimeSend(System.currentTimeMillis());
        cuong.connection.sendPacket(toGroup);
        Notification inGroup = awaitShown(groupId);
        NotificationCompat.MessagingStyle group = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(inGroup);
        assertEquals("Team Hanoi", String.valueOf(group.getConversationTitle()));
        assertTrue(group.isGroupConversation());
        assertEquals("Hello team", last(inGroup).getText().toString());
        assertEquals("Le Van Cuong", last(inGroup).getPerson().getName().toString());

        // Tapping Binh's notification opens his conversation, and reading it clears the notification.
        ActivityController<MainChatActivity> binhChat = open(fromBinh);
        assertTrue(DartSide.waitFor(() -> chat(binhChat.get()) != null && chat(binhChat.get()).getView() != null, 10_000));
        assertEquals(BINH, chat(binhChat.get()).getArguments().getString("conversation_key"));
        assertTrue(DartSide.waitFor(() -> shown(BINH) == null, 5_000));
        assertNotNull(shown(groupId));

        // Binh's conversation muted on its settings screen: his next text shows nothing.
        assertTrue(tap(binhChat.get(), R.id.icSetting) instanceof ConversationSettingPersonalFragment);
        tap(binhChat.get(), R.id.viewTurnOffNotify);
        assertTrue(DartSide.waitFor(() -> ConversationHandler.Companion.getInstance(app).isBlockPushChat(BINH), 10_000));
        binhChat.pause().stop().destroy();
        awaitStored(binh.sendText(AN, "muted?"));
        assertNull(shown(BINH));

        // Preview off (the notification settings screen): a text shows only that a message came.
        tap(inbox, R.id.icSetting);
        assertTrue(tap(inbox, R.id.notification) instanceof NotificationSettingFragment);
        tap(inbox, R.id.previewMessage);
        cuong.sendText(AN, "private words");
        Notification hidden = awaitShown(CUONG);
        assertEquals(app.getString(R.string.ms_you_have_new_msg), hidden.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(hidden));
        assertFalse(hidden.extras.toString().contains("private words"));

        // All off: no new notification, nor a new-user push.
        tap(inbox, R.id.notification);
        awaitStored(cuong.sendText(AN, "anyone?"));
        assertSame(hidden, shown(CUONG));
        String newUser = "{\"code\":\"202\",\"newuser\":\"" + DUNG + "@" + cuong.host + "\",\"content\":\"Pham Thi Dung joined\"}";
        assertTrue(MochaSDK.consumeFCMNotification(Map.of("host", cuong.host, "content", newUser)));
        DartSide.waitFor(() -> false, 1_000);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> "Pham Thi Dung joined".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).count());

        // All on again: the new-user push (code 202) shows its notification; tapping it opens a chat with that user.
        tap(inbox, R.id.notification);
        assertTrue(MochaSDK.consumeFCMNotification(Map.of("host", cuong.host, "content", newUser)));
        Notification[] joined = new Notification[1];
        assertTrue(DartSide.waitFor(() -> (joined[0] = shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> "Pham Thi Dung joined".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElse(null)) != null, 10_000));
        ActivityController<MainChatActivity> dungChat = open(joined[0]);
        assertTrue(DartSide.waitFor(() -> chat(dungChat.get()) != null, 10_000));
        assertEquals(DUNG, chat(dungChat.get()).getArguments().getString("conversation_key"));
    }
}
