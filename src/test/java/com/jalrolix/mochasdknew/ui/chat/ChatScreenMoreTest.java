package com.jalrolix.mochasdknew.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.model.DataMessageAdapter;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.jalrolix.core.xmpp.XMPPManager;

import java.time.Duration;
import java.util.Map;

/**
 * More of the chat screen's jobs, beside ChatScreenTest and in its way, as one session: An, logged in
 * through the host's channel, with Binh and Cuong as Peer connections: tags in a group made by Cuong (@all and Binh
 * reach the members; a tag in Binh's message opens Cuong's chat), a text sent with the network gone and resent from
 * the wait list when it is back, the new-message banner while scrolled up, no seen receipt with read receipts off,
 * and a forward through the share sheet to the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatScreenMoreTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void session() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Context app = RuntimeEnvironment.getApplication();
        Peer binh = new Peer(servers, "0912000002");
        Peer cuong = new Peer(servers, "0912000003");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);

        // 9. Cuong makes a group with An and Binh (the chat server's group IQ); An opens it.
        String groupId = "0912000003" + System.currentTimeMillis();
        IQInfo create = new IQInfo("reeng:iq:group");
        create.setTo(groupId + "@muc." + cuong.host);
        create.addElements("action", "create");
        create.addElements("name", "Team Hanoi");
        create.addElements("members", "0912000001,0912000002");
        cuong.connection.sendPacket(create);
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem(groupId) != null, 15_000));
        MainChatActivity activity = open(app, groupId, "Team Hanoi");
        ChatFragment chat = chat(activity);
        View screen = chat.getView();
        EditText input = screen.findViewById(R.id.edtInputMessage);
        RecyclerView tags = find(screen, R.id.rvTagPerson);
        // '@' shows the members to tag, @all first; An picks @all, then '@' again and Binh.
        input.setText("@");
        assertTrue(DartSide.waitFor(() -> tags.getVisibility() == View.VISIBLE && tags.getAdapter() != null
                && tags.getAdapter().getItemCount() == 3, 10_000));
        layout(tags);
        assertTrue(ChatScreenTest.shows(tags.getChildAt(0), "@" + activity.getString(R.string.ms_tag_all_name)));
        tags.getChildAt(0).performClick();
        input.append(" @");
        layout(tags);
        ChatScreenTest.clickShowing(tags, "0912000002");
        input.append(" xin chao");
        screen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket tagged = binh.await(ReengMessagePacket.class, p -> p.getType() == ReengMessagePacket.Type.groupchat
                && String.valueOf(p.getBody()).endsWith("xin chao"));
        assertTrue(tagged.toXML(), tagged.isTagAll());
        assertTrue(tagged.getTextTag(), tagged.getTextTag().contains("0912000002"));
        cuong.await(ReengMessagePacket.class, p -> p.getPacketID().equals(tagged.getPacketID()));

        // A tag in Binh's message: a tap opens Cuong's chat.
        ReengMessagePacket fromBinh = new ReengMessagePacket();
        fromBinh.setType(ReengMessagePacket.Type.groupchat);
        fromBinh.setSubType(ReengMessagePacket.SubType.text);
        fromBinh.setTo(groupId + "@muc." + binh.host);
        fromBinh.setBody("hoi @0912000003 nhe");
        fromBinh.setTextTag("[{\"msisdn\":\"0912000003\",\"name\":\"Cuong\",\"tagName\":\"@0912000003\"}]");
        fromBinh.setTimeSend(System.currentTimeMillis());
        binh.connection.sendPacket(fromBinh);
        assertTrue(DartSide.waitFor(() -> message(chat, "hoi @0912000003 nhe") != null, 10_000));
        Message withTag = message(chat, "hoi @0912000003 nhe");
        // (the member's name, here his number as An has no contact for him, takes the tag's place off the main thread)
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.showingStart(ChatScreenTest.holder(chat, withTag).itemView, "hoi ")
                .getText().toString().matches("hoi [^@]+ nhe"), 5_000));
        TextView shown = ChatScreenTest.showingStart(ChatScreenTest.holder(chat, withTag).itemView, "hoi ");
        ((Spanned) shown.getText()).getSpans(0, shown.getText().length(), ClickableSpan.class)[0].onClick(shown);
        assertTrue(DartSide.waitFor(() -> chat(activity) != chat && "0912000003".equals(chat(activity).getConversationKey()), 10_000));

        // 13. A text sent while the network is gone waits (not sent); when the connection is back the wait list
        // sends it and the row shows it sent.
        ChatFragment cuongChat = chat(activity);
        View cuongScreen = cuongChat.getView();
        XMPPManager xmpp = XMPPManager.Companion.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        assertTrue(DartSide.waitFor(() -> !xmpp.isConnected(), 5_000));
        ((EditText) cuongScreen.findViewById(R.id.edtInputMessage)).setText("gui lai");
        cuongScreen.findViewById(R.id.icSendMessage).performClick();
        assertTrue(DartSide.waitFor(() -> message(cuongChat, "gui lai") != null, 5_000));
        Message offline = message(cuongChat, "gui lai");
        DartSide.waitFor(() -> false, 500);
        assertTrue(offline.getStatus() != 1);
        shadowOf(cm).setActiveNetworkInfo(up);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        cuong.await(ReengMessagePacket.class, p -> "gui lai".equals(p.getBody()));
        assertTrue(DartSide.waitFor(() -> offline.getStatus() == 1, 10_000));

        // The new-message banner: scrolled up in a long chat, a text from Cuong shows it; a tap goes down and hides it.
        for (int i = 0; i < 20; i++) cuong.sendText("0912000001", "tin " + i);
        assertTrue(DartSide.waitFor(() -> message(cuongChat, "tin 19") != null, 10_000));
        RecyclerView list = cuongScreen.findViewById(R.id.recyclerViewMessage);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        cuong.sendText("0912000001", "tin moi");
        assertTrue(DartSide.waitFor(() -> cuongScreen.findViewById(R.id.ms_tvNewMessage) != null
                && cuongScreen.findViewById(R.id.ms_tvNewMessage).getVisibility() == View.VISIBLE, 10_000));
        cuongScreen.findViewById(R.id.ms_tvNewMessage).performClick();
        assertTrue(DartSide.waitFor(() -> cuongScreen.findViewById(R.id.ms_tvNewMessage).getVisibility() != View.VISIBLE, 5_000));

        // 3. Read receipts off (the privacy setting's switch writes send_seen): a text read on the open chat is
        // marked seen here only; no seen receipt goes back.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("send_seen", false).commit();
        ReengMessagePacket unseen = cuong.sendText("0912000001", "khong xem");
        assertTrue(DartSide.waitFor(() -> message(cuongChat, "khong xem") != null && message(cuongChat, "khong xem").getReadState() == 2, 10_000));
        DartSide.waitFor(() -> false, 1_000);
        assertTrue(cuong.received.stream().noneMatch(p -> p instanceof ReengEventPacket && ((ReengEventPacket) p).getSeenState() != -1
                && ((ReengEventPacket) p).getListIdOfEvent().contains(unseen.getPacketID())));

        // 8. Forward: the share sheet lists the other conversations; its Send forwards to the group.
        ChatScreenTest.longPress(cuongChat, message(cuongChat, "tin moi")).getClickMenu().onClickMenu(7);
        assertTrue(DartSide.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareContentBottomSheet") != null, 5_000));
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("ShareContentBottomSheet").getView();
        RecyclerView shareList = ChatScreenTest.find(sheet, RecyclerView.class);
        assertTrue(DartSide.waitFor(() -> shareList.getAdapter() != null && shareList.getAdapter().getItemCount() > 0, 5_000));
        layout(shareList);
        View groupRow = null;
        for (int i = 0; i < shareList.getChildCount(); i++) {
            if (ChatScreenTest.shows(shareList.getChildAt(i), "Team Hanoi")) groupRow = shareList.getChildAt(i);
        }
        ChatScreenTest.clickShowing(groupRow, "Send");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the undo window
        binh.await(ReengMessagePacket.class, p -> p.getType() == ReengMessagePacket.Type.groupchat && "tin moi".equals(p.getBody()));
    }

    /** The chat as the host opens it (MochaSDK.openChat), built from the intent that starts, its chat shown. */
    static MainChatActivity openFromHost(DartSide dart, String key, String name) {
        MochaSDK.openChat(dart.activity, key, name);
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class,
                shadowOf(dart.activity).getNextStartedActivity()).setup().get();
        assertTrue(DartSide.waitFor(() -> chat(activity) != null && chat(activity).getView() != null, 10_000));
        return activity;
    }

    static MainChatActivity open(Context app, String key, String name) {
        Bundle bundle = new Bundle();
        bundle.putInt("action_key", 2);
        bundle.putString("conversation_key", key);
        bundle.putString("ms_key_name", name);
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class,
                new Intent(app, MainChatActivity.class).putExtra("bundle_key", bundle)).setup().get();
        assertTrue(DartSide.waitFor(() -> chat(activity) != null && chat(activity).getView() != null, 10_000));
        return activity;
    }

    private static void layout(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, int id) {
        return (T) root.findViewById(id);
    }

    static Message message(ChatFragment chat, String content) {
        for (DataMessageAdapter<Object> row : ChatScreenTest.rows(chat)) {
            if (row.getData() instanceof Message && content.equals(((Message) row.getData()).getContent())) return (Message) row.getData();
        }
        return null;
    }

    /** The chat on top (the last ChatFragment added). */
    static ChatFragment chat(MainChatActivity activity) {
        ChatFragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof ChatFragment) top = (ChatFragment) f;
        return top;
    }
}
