package com.jalrolix.mochasdknew.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import java.time.Duration;
import java.util.Map;

import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the chat screen's jobs rest on, in one session of An with Binh and Cuong as Peer connections:
 * paging a conversation loaded from the database (20 a page, the load-more row kept after a full page and dropped at
 * the end), the status of a sent message never going back, recalls (the peer's, one for a message not here, one
 * naming another user's message) and timed messages expiring on both sides, each taking its own row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRulesTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void rules() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Context app = RuntimeEnvironment.getApplication();
        Peer binh = new Peer(servers, "0912000002");
        Peer cuong = new Peer(servers, "0912000003");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);

        // Paging: Cuong's 45 texts, from the last day of the month before, are stored; the conversation is read
        // again from the database as at a start (the newest 20 in memory). The chat shows them under the load-more
        // row; the first load-more brings a full page of 20 and keeps the row, the second the last 5 and drops it
        // for the time row, which reads their date.
        java.util.Calendar lastMonth = java.util.Calendar.getInstance();
        lastMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
        lastMonth.set(java.util.Calendar.HOUR_OF_DAY, 12);
        lastMonth.add(java.util.Calendar.DAY_OF_MONTH, -1);
        long start = lastMonth.getTimeInMillis();
        for (int i = 0; i < 45; i++) {
            ReengMessagePacket p = text(cuong, "c" + i);
            p.setTimeSend(start + i * 1000L);
            cuong.connection.sendPacket(p);
        }
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem("0912000003") != null
                && conversations.findConversationInMem("0912000003").getMessages().size() == 45, 15_000));
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.db(() -> conversations.getMochaSDKDB().messageDao()
                .getMessageByConversation("0912000003")).size() == 45, 15_000)); // (stored off the main thread)
        conversations.getConversationMap().remove("0912000003");
        ChatScreenTest.db(() -> conversations.loadConversation(true));
        assertEquals(20, conversations.findConversationInMem("0912000003").getMessages().size());
        MainChatActivity cuongScreen = ChatScreenMoreTest.open(app, "0912000003", "Le Van Cuong");
        ChatFragment cuongChat = ChatScreenMoreTest.chat(cuongScreen);
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.texts(cuongChat).size() == 20, 10_000));
        assertEquals(0, ChatScreenTest.rows(cuongChat).get(0).getType());
        assertEquals("c25", ChatScreenTest.texts(cuongChat).get(0));
        RecyclerView list = cuongChat.getView().findViewById(R.id.recyclerViewMessage);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a frame lays the list out, then the 150 ms delay
        assertTrue("" + ChatScreenTest.texts(cuongChat).size() + " " + ChatScreenTest.rows(cuongChat).get(0).getType() + " " + conversations.findConversationInMem("0912000003").getMessages().size(), DartSide.waitFor(() -> ChatScreenTest.texts(cuongChat).size() == 40, 10_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, ChatScreenTest.rows(cuongChat).get(0).getType());
        assertEquals("c5", ChatScreenTest.texts(cuongChat).get(0));
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a frame lays the list out, then the 150 ms delay
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.texts(cuongChat).size() == 45, 10_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ChatScreenTest.rows(cuongChat).get(0).getType() != 0);
        assertEquals("c0", ChatScreenTest.texts(cuongChat).get(0));
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(start),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        cuongScreen.finish();

        // Status: sent (the server's ack), then seen; a delivered receipt coming late leaves it seen.
        MainChatActivity binhScreen = ChatScreenMoreTest.openFromHost(dart, "0912000002", "Tran Thi Binh");
        ChatFragment chat = ChatScreenMoreTest.chat(binhScreen);
        View screen = chat.getView();
        EditText input = screen.findViewById(R.id.edtInputMessage);
        input.setText("trang thai");
        screen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket got = binh.await(ReengMessagePacket.class, p -> "trang thai".equals(p.getBody()));
        Message sent = ChatScreenMoreTest.message(chat, "trang thai");
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 1, 10_000));
        binh.connection.sendPacket(event(binh, 1, got.getPacketID()));
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 8, 10_000));
        binh.connection.sendPacket(event(binh, -1, got.getPacketID()));
        DartSide.waitFor(() -> false, 1_000);
        assertEquals(8, sent.getStatus());

        // Recall: Binh recalls his text, An's copy becomes a recalled message; a recall naming a message that is
        // not here, and Cuong's recall naming Binh's other text, change nothing.
        ReengMessagePacket wrong = binh.sendText("0912000001", "nham roi");
        ReengMessagePacket right = binh.sendText("0912000001", "dung roi");
        assertTrue(DartSide.waitFor(() -> ChatScreenMoreTest.message(chat, "dung roi") != null, 10_000));
        Message wrongHere = ChatScreenMoreTest.message(chat, "nham roi");
        Message rightHere = ChatScreenMoreTest.message(chat, "dung roi");
        binh.connection.sendPacket(recall(binh, "khong-co-tin-nay"));
        cuong.connection.sendPacket(recall(cuong, right.getPacketID()));
        binh.connection.sendPacket(recall(binh, wrong.getPacketID()));
        assertTrue(DartSide.waitFor(() -> wrongHere.getMessageType() == Message.RECALL, 10_000));
        DartSide.waitFor(() -> false, 500);
        assertEquals(Message.TEXT, rightHere.getMessageType());
        assertEquals(Message.RECALL, ChatScreenTest.db(() -> conversations.getMochaSDKDB().messageDao()
                .getMessageByPacketId(wrong.getPacketID())).getMessageType());

        // Timed messages: Binh's text read within 2 s goes from An's open chat and store once its time is up (its own
        // row, not the one a long-press action last pointed at); An's answer takes the conversation's timer and goes,
        // on An's side, 2 s after Binh has seen it.
        ChatScreenTest.longPress(chat, rightHere).getClickMenu().onClickMenu(0);
        ReengMessagePacket secret = text(binh, "bi mat");
        secret.setReadTimeInSeconds(2);
        binh.connection.sendPacket(secret);
        assertTrue(DartSide.waitFor(() -> ChatScreenMoreTest.message(chat, "bi mat") != null, 10_000));
        ChatScreenTest.holder(chat, ChatScreenMoreTest.message(chat, "bi mat"));
        assertTrue(ticking(() -> ChatScreenMoreTest.message(chat, "bi mat") == null, 8_000));
        assertNotNull(ChatScreenMoreTest.message(chat, "dung roi"));
        assertTrue(DartSide.waitFor(() -> ChatScreenTest.db(() -> conversations.getMochaSDKDB().messageDao().getMessageByPacketId(secret.getPacketID())) == null, 5_000));
        input.setText("da doc");
        screen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket answer = binh.await(ReengMessagePacket.class, p -> "da doc".equals(p.getBody()));
        assertEquals(2, answer.getReadTimeInSeconds());
        assertNotNull(ChatScreenMoreTest.message(chat, "da doc"));
        binh.connection.sendPacket(event(binh, 1, answer.getPacketID()));
        assertTrue(ticking(() -> ChatScreenMoreTest.message(chat, "da doc") == null, 8_000));
    }

    /** Waits as DartSide.waitFor does, the main looper's clock going on with the real one (the timer's ticks). */
    private static boolean ticking(java.util.function.BooleanSupplier done, long timeoutMs) {
        return DartSide.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, timeoutMs);
    }

    private static ReengMessagePacket text(Peer from, String body) {
        ReengMessagePacket p = new ReengMessagePacket();
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.text);
        p.setTo("0912000001@" + from.host + "/reeng");
        p.setBody(body);
        p.setTimeSend(System.currentTimeMillis());
        return p;
    }

    private static ReengMessagePacket recall(Peer from, String packetId) {
        ReengMessagePacket p = text(from, null);
        p.setSubType(ReengMessagePacket.SubType.restore);
        p.setFileId(packetId);
        return p;
    }

    /** A delivered (seenState -1) or seen (1) receipt from the peer. */
    private static ReengEventPacket event(Peer from, int seenState, String id) {
        ReengEventPacket p = new ReengEventPacket();
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.event);
        p.setEventType(ReengEventPacket.EventType.delivered);
        p.setSeenState(seenState);
        p.setTo("0912000001@" + from.host + "/reeng");
        p.addToListIdOfEvent(id);
        return p;
    }
}
