// Stand-in for the chat library's org.jivesoftware.smack.XMPPConnection (the maker's Smack 3 fork: the (configuration, Context)
// constructor, connect() that logs in with the configured token, and customLogin for the one-time-code login).
// The bytes on the wire are left to a Transport: by default a plain TCP socket to the configured host and port
// (SocketTransport, one JSON packet per line, see PacketCodec); a test may set another with setTransportFactory.
package org.jivesoftware.smack;

import android.content.Context;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Ping;
import org.jivesoftware.smack.packet.Presence;

public class XMPPConnection {

    /** Carries stanzas between this connection and the server. */
    public interface Transport {
        /** Opens the link to the configured host and port; incoming stanzas go to {@link #processIncomingPacket}. */
        void open(XMPPConnection connection) throws XMPPException;

        void send(Packet packet) throws XMPPException;

        void close();
    }

    /** Makes the transport for a connection. */
    public interface TransportFactory {
        Transport create(ConnectionConfiguration configuration);
    }

    private static volatile TransportFactory transportFactory;

    /** Sets how new connections reach the server (null: the default socket to the configured host and port). */
    public static void setTransportFactory(TransportFactory factory) {
        transportFactory = factory;
    }

    private final ConnectionConfiguration config;
    private final Context context;
    private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<PacketCollector> collectors = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Smack Listener Processor");
        t.setDaemon(true);
        return t;
    });
    private volatile Transport transport;
    private volatile boolean connected = false;
    private volatile boolean authenticated = false;

    public XMPPConnection(ConnectionConfiguration config, Context context) {
        this.config = config;
        this.context = context;
    }

    public ConnectionConfiguration getConfiguration() {
        return config;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Opens the connection. When the configuration holds a user name and a token, it then logs in with them
     * (the server answers the login IQ; an error answer is thrown with its XMPPError).
     */
    public synchronized void connect() throws XMPPException {
        if (!connected) {
            TransportFactory factory = transportFactory;
            Transport t = factory == null ? new SocketTransport(config) : factory.create(config);
            if (t == null) {
                throw new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort());
            }
            t.open(this);
            transport = t;
            connected = true;
        }
        if (!authenticated && config.getUserName() != null && config.getToken() != null) {
            Authentication auth = new Authentication();
            auth.setUsername(config.getUserName());
            auth.setToken(config.getToken());
            auth.setResource(config.getResource());
            auth.setMechanism("token");
            auth.setRevision(config.getRevision());
            auth.setCountryCode(config.getCountryCode());
            auth.setPrekey(config.getPrekey());
            auth.setDev(config.isDev());
            try {
                authenticate(auth);
            } catch (XMPPException e) {
                shutdown();
                throw e;
            }
        }
    }

    /**
     * Logs in on an open connection with a one-time code (mechanism "code") or a password.
     * deviceId and version are accepted for the fork's signature; the callers pass null.
     */
    public synchronized void customLogin(String username, String password, String resource, String mechanism,
                                         String revision, String countryCode, String prekey, String deviceId,
                                         String version, boolean dev) throws XMPPException {
        if (!connected) throw new IllegalStateException("Not connected to server.");
        if (authenticated) throw new IllegalStateException("Already logged in to server.");
        Authentication auth = new Authentication();
        auth.setUsername(username);
        auth.setPassword(password);
        auth.setResource(resource);
        auth.setMechanism(mechanism);
        auth.setRevision(revision);
        auth.setCountryCode(countryCode);
        auth.setPrekey(prekey);
        auth.setDev(dev);
        authenticate(auth);
    }

    private void authenticate(Authentication auth) throws XMPPException {
        auth.setTo(config.getServiceName());
        PacketCollector collector = createPacketCollector(new PacketIDFilter(auth.getPacketID()));
        Packet reply;
        try {
            sendPacket(auth);
            reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        }
        if (reply.getError() != null) {
            throw new XMPPException(reply.getError());
        }
        if (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.ERROR) {
            throw new XMPPException("Authentication failed.");
        }
        authenticated = true;
        // The login returns once the listeners have taken its reply: the client keeps the session token from it
        // (SuccessNonSASLListener) and signs its next requests with that token.
        if (!Thread.currentThread().getName().equals("Smack Listener Processor")) {
            try {
                listenerExecutor.submit(() -> { }).get();
            } catch (Exception e) {
                throw new XMPPException(e);
            }
        }
    }

    /** Sends a stanza; the connection must be open. */
    public void sendPacket(Packet packet) {
        if (!connected) throw new IllegalStateException("Not connected to server.");
        if (packet == null) throw new NullPointerException("Packet is null.");
        Transport t = transport;
        if (t == null) throw new IllegalStateException("Not connected to server.");
        try {
            t.send(packet);
        } catch (XMPPException e) {
            notifyConnectionError(e);
            throw new IllegalStateException(e);
        }
    }

    /** Calls the listener, on the listener thread, for each incoming packet the filter accepts (all if null). */
    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) throw new NullPointerException("Packet listener is null.");
        listeners.put(packetListener, packetFilter == null ? packet -> true : packetFilter);
    }

    public void removePacketListener(PacketListener packetListener) {
        if (packetListener != null) listeners.remove(packetListener);
    }

    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter);
        collectors.add(collector);
        return collector;
    }

    protected void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) connectionListeners.remove(connectionListener);
    }

    /**
     * Queues a stanza that came from the server for the matching listeners, then hands it to the collectors (so a
     * waiter woken by a collector can wait for the listeners queued before it). The server's ping is answered on the
     * listener thread, so the answer tells the server that the listeners have taken what it sent before the ping.
     */
    public void processIncomingPacket(Packet packet) {
        if (packet == null) return;
        for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
            PacketListener listener = entry.getKey();
            PacketFilter filter = entry.getValue();
            if (filter.accept(packet)) {
                listenerExecutor.execute(() -> {
                    if (listeners.containsKey(listener)) listener.processPacket(packet);
                });
            }
        }
        if (packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET) {
            listenerExecutor.execute(() -> answerPing(packet));
        }
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
    }

    private void answerPing(Packet ping) {
        Ping answer = new Ping(IQ.Type.RESULT);
        answer.setPacketID(ping.getPacketID());
        answer.setTo(ping.getFrom());
        try {
            sendPacket(answer);
        } catch (RuntimeException ignored) {
            // the link is gone
        }
    }

    /** Called by the transport when the link breaks: the connection closes and listeners hear of the error. */
    public void notifyConnectionError(Exception e) {
        if (!connected) return;
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedOnError(e);
        }
    }

    public void disconnect() {
        disconnect(new Presence(Presence.Type.unavailable));
    }

    /** Sends the presence (when logged in) and closes; connection listeners hear connectionClosed. */
    public void disconnect(Presence unavailablePresence) {
        if (!connected) return;
        if (authenticated && unavailablePresence != null) {
            try {
                sendPacket(unavailablePresence);
            } catch (RuntimeException ignored) {
                // the link is already gone
            }
        }
        if (!connected) return;
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedCompleted();
        }
    }

    private void shutdown() {
        Transport t = transport;
        transport = null;
        connected = false;
        authenticated = false;
        if (t != null) t.close();
    }
}
