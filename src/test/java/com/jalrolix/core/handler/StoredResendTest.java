package com.jalrolix.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.core.xmpp.XMPPManager;
import com.jalrolix.database.MochaSDKDB;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A new run of the app with An's account stored by an earlier one, and two texts that run left unsent in the database
 * (status -1 and 2): the app's own start connects by the stored session token and sends each of them once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoredResendTest.EarlierRun.class)
public class StoredResendTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    public static final String SESSION = "session-token-an-earlier-run";
    private static LocalServers servers;

    /** What an earlier run leaves when An logged in: his account with its session token, and the message server that login named. */
    public static ReengAccountHandler logIn(android.app.Application app, LocalServers servers) {
        MochaSDKManager sdk = MochaSDKManager.Companion.getInstance();
        sdk.setContext(app);
        sdk.initUser("Nguyen Van An", AN, "host-token-an", "", "", "VN", 0);
        ReengAccountHandler accounts = ReengAccountHandler.getInstance(app);
        accounts.getReengAccount().setToken(SESSION);
        accounts.saveAccount();
        EncryptSharePreferenceUtil prefs = EncryptSharePreferenceUtil.Companion.getInstance(app);
        prefs.putBoolean("has_account", true);
        prefs.putString("domain_message_key", servers.store.chatAddress);
        return accounts;
    }

    /** The host app, started on a device where an earlier run left An logged in and two texts unsent. */
    public static class EarlierRun extends Application {
        @Override
        public void onCreate() {
            logIn(this, servers);
            MochaSDKDB db = MochaSDKDB.Companion.getInstance(this);
            try {
                Executors.newSingleThreadExecutor().submit(() -> { // Room refuses the main thread
                    Conversation conversation = new Conversation(0);
                    conversation.setConversationKey(BINH);
                    long id = db.conversationDao().insert(conversation);
                    int[] states = {-1, 2};
                    for (int i = 0; i < 2; i++) {
                        Message m = new Message(AN, BINH, System.currentTimeMillis(), "1_0_stored" + i);
                        m.setMessageType(Message.TEXT);
                        m.setContent("unsent " + i);
                        m.setConversationId(id);
                        m.setDirection(0);
                        m.setStatus(states[i]);
                        db.messageDao().insert(m);
                    }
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
        servers = DartSide.startServers("src/test/resources/engine/data.json");
        // The server handed this session token to An's device in the earlier run.
        servers.store.user(AN).sessionToken = SESSION;
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    @Test
    public void unsentTextsOfAnEarlierRunGoOutOnceAtTheFirstConnect() throws Exception {
        Peer binh = new Peer(servers, BINH);
        XMPPManager xmpp = XMPPManager.Companion.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(DartSide.waitFor(xmpp::isAuthenticated, 15_000));
        for (int i = 0; i < 2; i++) {
            String text = "unsent " + i;
            binh.await(ReengMessagePacket.class, p -> text.equals(p.getBody()));
        }
        DartSide.waitFor(() -> false, 1_500);
        for (int i = 0; i < 2; i++) {
            String text = "unsent " + i;
            assertEquals(text, 1, binh.received.stream()
                    .filter(p -> p instanceof ReengMessagePacket && text.equals(((ReengMessagePacket) p).getBody())).count());
        }
    }
}
