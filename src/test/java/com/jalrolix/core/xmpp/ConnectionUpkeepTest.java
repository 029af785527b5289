package com.jalrolix.core.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.MessageHandlerImp;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Ping;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connection's upkeep as a logged-in user's device lives it: pings at their interval, the connection given up after
 * the pings that fail, reconnects after a server close, when the network comes back (with the messages written
 * meanwhile sent once each), when the app returns to the foreground after the background time dropped it, and on a
 * change_domain presence with a new message domain. Time runs on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionUpkeepTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static LocalServers servers;
    /** Pings the connections sent, and the hosts they connected to; while dropPings, the server never sees a ping. */
    private static final AtomicInteger pings = new AtomicInteger();
    private static final List<String> hosts = new CopyOnWriteArrayList<>();
    private static volatile boolean dropPings;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
        Constructor<?> socket = Class.forName("org.jivesoftware.smack.SocketTransport")
                .getDeclaredConstructor(ConnectionConfiguration.class);
        socket.setAccessible(true);
        XMPPConnection.setTransportFactory(config -> {
            XMPPConnection.Transport inner;
            try {
                inner = (XMPPConnection.Transport) socket.newInstance(config);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            hosts.add(config.getHost());
            return new XMPPConnection.Transport() {
                @Override
                public void open(XMPPConnection connection) throws org.jivesoftware.smack.XMPPException {
                    inner.open(connection);
                }

                @Override
                public void send(org.jivesoftware.smack.packet.Packet packet) throws org.jivesoftware.smack.XMPPException {
                    if (packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET) {
                        pings.incrementAndGet();
                        if (dropPings) return;
                    }
                    inner.send(packet);
                }

                @Override
                public void close() {
                    inner.close();
                }
            };
        });
    }

    @AfterClass
    public static void stop() {
        XMPPConnection.setTransportFactory(null);
        servers.stop();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        DartSide.waitFor(() -> false, ms);
    }

    @Test
    public void connectionIsKeptAndRestored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer binh = new Peer(servers, BINH);
        XMPPManager xmpp = XMPPManager.Companion.getInstance(app);
        List<XMPPState.State> states = new CopyOnWriteArrayList<>();
        xmpp.getXmppStateMutableObservable().subscribe(s -> states.add(s.getState()));
        sleep(500);

        // Pings at their interval (the ping.interval setting, 90 s by default): none before it has passed since the
        // last answer; the check that falls exactly on it waits one more interval (the clock here stands still).
        int before = pings.get();
        idle(89_000);
        sleep(300);
        assertEquals(before, pings.get());
        idle(92_000);
        sleep(300);
        assertEquals(before + 1, pings.get());

        // Pings the server never answers: the fourth failure in a row closes the connection, and it reconnects.
        dropPings = true;
        SmackConfiguration.setPacketReplyTimeout(300);
        for (int i = 1; i <= 4; i++) {
            int sent = pings.get();
            for (int step = 0; step < 4 && pings.get() == sent; step++) {
                idle(45_000);
                sleep(200);
            }
            assertEquals(sent + 1, pings.get());
            sleep(600);
            if (i < 4) assertFalse("closed after " + i + " failures", states.contains(XMPPState.State.CONNECTING));
        }
        dropPings = false;
        assertTrue(DartSide.waitFor(() -> states.contains(XMPPState.State.CONNECTED) && xmpp.isAuthenticated(), 10_000));

        // The server closes the connection: the app reconnects.
        states.clear();
        servers.chat.closeSession(AN);
        assertTrue(DartSide.waitFor(() -> states.contains(XMPPState.State.CONNECTED) && xmpp.isAuthenticated(), 10_000));

        // The network goes away: the connection is dropped; texts written meanwhile wait, then go out once each when
        // the network comes back.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        assertTrue(DartSide.waitFor(() -> !xmpp.isConnected(), 5_000));
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        MessageHandlerImp messages = MessageHandlerImp.Companion.getInstance(app);
        Conversation conversation = java.util.concurrent.Executors.newSingleThreadExecutor() // Room refuses the main thread
                .submit(() -> conversations.findOrCreateConversationByKey(BINH, "", false, true)).get();
        for (String text : new String[] {"offline 1", "offline 2"}) {
            Message m = messages.buildSendCommonMessage(conversation, 1);
            m.setContent(text);
            messages.sendMessage(m, conversation);
        }
        sleep(500);
        states.clear();
        shadowOf(cm).setActiveNetworkInfo(up);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        assertTrue(DartSide.waitFor(() -> states.contains(XMPPState.State.CONNECTED), 10_000));
        binh.await(ReengMessagePacket.class, p -> "offline 1".equals(p.getBody()));
        binh.await(ReengMessagePacket.class, p -> "offline 2".equals(p.getBody()));
        sleep(1_000);
        for (String text : new String[] {"offline 1", "offline 2"}) {
            assertEquals(text, 1, binh.received.stream()
                    .filter(p -> p instanceof ReengMessagePacket && text.equals(((ReengMessagePacket) p).getBody())).count());
        }

        // In the background, pings go on until the background time (10 min) has passed with no call; then the
        // connection is dropped. Back in the foreground, the app reconnects.
        android.app.Instrumentation screen = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnPause(dart.activity);
        screen.callActivityOnStop(dart.activity);
        idle(1_000);
        idle(9 * 60_000);
        sleep(300);
        assertTrue(xmpp.isAuthenticated());
        idle(2 * 60_000);
        assertTrue(DartSide.waitFor(() -> !xmpp.isConnected(), 5_000));
        states.clear();
        screen.callActivityOnStart(dart.activity);
        screen.callActivityOnResume(dart.activity);
        assertTrue(DartSide.waitFor(() -> states.contains(XMPPState.State.CONNECTED) && xmpp.isAuthenticated(), 10_000));

        // A change_domain presence with a new message domain: the app reconnects there.
        states.clear();
        servers.store.chatAddress = servers.store.chatAddress.replace("127.0.0.1", "localhost");
        servers.chat.announceDomain();
        assertTrue(DartSide.waitFor(() -> states.contains(XMPPState.State.CONNECTED) && xmpp.isAuthenticated(), 10_000));
        assertEquals("localhost", hosts.get(hosts.size() - 1));
    }
}
