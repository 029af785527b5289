/*
 * Drives a chat round trip against local server replacements started once for the class. The host
 * user logs in through init_user, then a Peer for a second number sends a text, and the test waits
 * until the text is in the conversation map and the Room message table. Next, a reply sent through
 * the message handler must reach the peer. Its status must move to 1 after the server ack and to 3
 * after a delivered event sent from the peer. Last, a video is sent while a different conversation
 * is marked as showing.
 */
package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.core.handler.SendMessageHandlerImp;
import com.jalrolix.core.model.FileMedia;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.vincent.videocompressor.VideoCompressInformation;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A text from another user reaches the app's database and conversation list; the app's reply reaches that user, and
 * its status follows the server's ack (sent) and the peer's delivered event (delivered).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessageTest {

    /**
     * Kept so Peers connect to the same servers the app talks to.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void textGoesBothWaysWithItsStatus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        // Login must succeed before any peer traffic. Below, this user is 0912000001, the number
        // Binh writes to and the sender of the reply.
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer binh = new Peer(servers, "0912000002");

        binh.sendText("0912000001", "Chao An");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        // The conversation is keyed by the sender's number. waitFor keeps running the main looper
        // for up to 15 s while the incoming text is processed.
        assertTrue(DartSide.waitFor(() -> conversations.getConversationMap().containsKey("0912000002"), 15_000));
        Conversation conversation = conversations.getConversationMap().get("0912000002");
        ExecutorService db = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        assertTrue(DartSide.waitFor(() -> {
            try {
                // Each poll runs the DAO query on the db thread and blocks for the result. A
                // thrown query fails the test rather than counting as "not yet".
                return db.submit(() -> conversations.getMochaSDKDB().messageDao().getMessageByConversation("0912000002"))
                        .get().stream().anyMatch(m -> "Chao An".equals(m.getContent()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000));
        // The app tells the sender that its message arrived.
        binh.await(ReengEventPacket.class, p -> p.getEventType() == ReengEventPacket.EventType.delivered);

        MessageHandlerImp messages = MessageHandlerImp.Companion.getInstance(app);
        // The reply is built on the conversation the incoming text created, so it is addressed to
        // 0912000002.
        Message reply = messages.buildSendCommonMessage(conversation, 1);
        reply.setContent("Chao Binh");
        messages.sendMessage(reply, conversation);
        ReengMessagePacket got = binh.await(ReengMessagePacket.class, p -> "Chao Binh".equals(p.getBody()));
        assertTrue(got.getFrom().startsWith("0912000001@"));
        // Status 1 is the sent state the class comment names, reached once the server has
        // acknowledged the packet.
        assertTrue(DartSide.waitFor(() -> reply.getStatus() == 1, 10_000));

        // The packet is built by hand as Binh's client would send it: a chat event of type
        // delivered, addressed to the app user's full address with the /reeng resource, and
        // listing the id of the reply Binh received.
        ReengEventPacket delivered = new ReengEventPacket();
        delivered.setType(ReengMessagePacket.Type.chat);
        delivered.setSubType(ReengMessagePacket.SubType.event);
        delivered.setEventType(ReengEventPacket.EventType.delivered);
        delivered.setSeenState(-1);
        delivered.setTo("0912000001@" + binh.host + "/reeng");
        delivered.addToListIdOfEvent(got.getPacketID());
        binh.connection.sendPacket(delivered);
        // Status 3 is the delivered state, set when the app matches the listed packet id to its
        // message.
        assertTrue(DartSide.waitFor(() -> reply.getStatus() == 3, 10_000));

        // A video sent to Binh while Cuong's chat is the one showing still goes to Binh.
        db.submit(() -> conversations.setShowConversation("0912000003")).get();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), "a short clip".getBytes());
        FileMedia media = new FileMedia(clip.getAbsolutePath(), clip.getName(), 3);
        media.setSize(clip.length());
        // sendVideo is a suspend function. runBlocking on the db thread supplies its continuation
        // (done) and returns its result, the Message built for the video.
        Message video = (Message) db.submit(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) ->
                SendMessageHandlerImp.Companion.getInstance(app).sendVideo(media, conversation,
                        new VideoCompressInformation(clip.getAbsolutePath(), false), false, null, true, done))).get();
        // The key comes from the conversation passed in, not from the one marked as showing.
        assertEquals("0912000002", video.getConversationKey());
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.sharevideov2);
    }
}
