/*
 * Logs a second user of the data file straight into the local chat server over Smack, so a test
 * can send to the SDK's user and see what comes back. The constructor connects with a listener
 * that keeps every incoming packet, then logs in with a one-time code the store issues for that
 * number. sendText builds a chat packet and sends it, and await scans the kept packets until one
 * of the wanted type matches.
 */
package com.jalrolix.citizens.hanoi;

import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ReengMessagePacket;

/** Another user of the data file, on the chat library stand-in's own connection, logged in with a one-time code. */
public class Peer {
    public final String number;
    /**
     * The XMPP domain the SDK's manager reports, used as the connection's service name and as the
     * domain of each address sendText builds.
     */
    public final String host = MochaSDKManager.Companion.getInstance().getHost();
    public final XMPPConnection connection;
    /**
     * Filled by the connection's listener while await reads it, hence a copy-on-write list.
     */
    public final List<Packet> received = new CopyOnWriteArrayList<>();

    public Peer(LocalServers servers, String number) throws XMPPException {
        this.number = number;
        // The store's chat address has the form host:port; the port half is parsed as an int.
        String[] address = servers.store.chatAddress.split(":");
        ConnectionConfiguration config = new ConnectionConfiguration(address[0], Integer.parseInt(address[1]), host);
        config.setResource("reeng");
        connection = new XMPPConnection(config, null);
        connection.addPacketListener(received::add, null);
        connection.connect();
        String code = servers.store.newOtp(servers.store.user(number));
        connection.customLogin(number, code, "reeng", "code", "38", "VN", null, null, null, false);
    }

    /** Sends a text message to a user, as a client does; returns the packet. */
    public ReengMessagePacket sendText(String to, String body) {
        ReengMessagePacket packet = new ReengMessagePacket();
        packet.setType(ReengMessagePacket.Type.chat);
        packet.setSubType(ReengMessagePacket.SubType.text);
        packet.setTo(to + "@" + host + "/reeng");
        packet.setBody(body);
        packet.setTimeSend(System.currentTimeMillis());
        connection.sendPacket(packet);
        return packet;
    }

    /** Waits for a packet of the type that matches, running the main looper meanwhile. */
    public <T extends Packet> T await(Class<T> type, Predicate<T> match) {
        // A one-slot array lets the lambda hand out the match, since a captured local must be
        // effectively final.
        Object[] found = new Object[1];
        DartSide.waitFor(() -> {
            for (Packet p : received) {
                if (type.isInstance(p) && match.test(type.cast(p))) {
                    found[0] = p;
                    return true;
                }
            }
            return false;
        }, 15_000);
        if (found[0] == null) throw new AssertionError("no " + type.getSimpleName() + " came to " + number + ": " + received);
        return type.cast(found[0]);
    }
}
