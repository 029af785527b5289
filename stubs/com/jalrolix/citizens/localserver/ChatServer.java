// Stand-in for the maker's chat server: TCP on 127.0.0.1, one packet per line in the chat library stand-in's format
// (org.jivesoftware.smack.PacketCodec). It logs users in (token or one-time code), acknowledges and routes their
// messages (1-1, groups, broadcasts), keeps them for users who are offline, forwards events, call signalling and
// presences, answers the IQs the client sends and runs the group commands on the shared store.
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonElement;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.PacketCodec;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.EventReceivedMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQBackupMsg;
import org.jivesoftware.smack.packet.IQCall;
import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Ping;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.jivesoftware.smack.packet.ReengMessagePacket.SubType;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.NonSASLAuthInfo;

public class ChatServer {

    private static final String IQ_GROUP = "reeng:iq:group";

    private final Store store;
    /** The logged-in session of each user (the latest login wins). */
    private final Map<String, Session> online = new ConcurrentHashMap<>();
    /** Packets kept for users who are offline, as encoded lines, by number (guarded by itself). */
    private final Map<String, List<String>> offline = new HashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public ChatServer(Store store) {
        this.store = store;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        store.chatAddress = "127.0.0.1:" + serverSocket.getLocalPort();
        Thread acceptor = new Thread(this::accept, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Session s : sessions) s.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Session session = new Session(serverSocket.accept());
                sessions.add(session);
                Thread t = new Thread(session, "chat-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) System.err.println("[chatserver] accept: " + e);
            }
        }
    }

    // ---- helpers

    /** "a@b/c" → "a". */
    static String local(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        return at < 0 ? null : jid.substring(0, at);
    }

    /** "a@b/c" → "b". */
    static String domain(String jid) {
        if (jid == null) return "";
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/', at + 1);
        return jid.substring(at + 1, slash < 0 ? jid.length() : slash);
    }

    static List<String> list(String commaList) {
        List<String> out = new ArrayList<>();
        if (commaList == null) return out;
        for (String s : commaList.split(",")) if (!s.trim().isEmpty() && !out.contains(s.trim())) out.add(s.trim());
        return out;
    }

    /** An int switch of the data file's optional "chatConfig" object (the flags of the change_domain presence). */
    private int config(String name, int def) {
        JsonElement c = store.data.get("chatConfig");
        if (c == null || !c.isJsonObject() || !c.getAsJsonObject().has(name)) return def;
        return c.getAsJsonObject().get(name).getAsInt();
    }

    private String configString(String name) {
        JsonElement c = store.data.get("chatConfig");
        if (c == null || !c.isJsonObject() || !c.getAsJsonObject().has(name)) return null;
        return c.getAsJsonObject().get(name).getAsString();
    }

    private boolean shareGroup(String a, String b) {
        for (Store.Group g : store.groups.values()) if (g.members.contains(a) && g.members.contains(b)) return true;
        return false;
    }

    /**
     * Sends a packet (to, from already set) to the user's session, or, when keep is set, keeps it for their next
     * login. Public so that other parts of the local servers can push notices (e.g. block_user) to a user.
     */
    public void deliver(String number, Packet packet, boolean keep) {
        Session s;
        synchronized (offline) {
            s = online.get(number);
            if (s == null) {
                if (keep && store.user(number) != null) {
                    offline.computeIfAbsent(number, k -> new ArrayList<>()).add(PacketCodec.encode(packet));
                }
                return;
            }
        }
        if (!s.send(packet) && keep) {
            synchronized (offline) {
                offline.computeIfAbsent(number, k -> new ArrayList<>()).add(PacketCodec.encode(packet));
            }
        }
    }

    /**
     * A group's notice for a change made through the REST server (a join by the invite link, an admin's approval): to
     * every member, the one who joined too, since no IQ of theirs applied it on their client; sender is that member.
     * Returns once the client of the one who joined has taken it (or has not answered within ten seconds), so the
     * REST reply that follows finds the group's conversation there.
     */
    public void groupNotice(Store.Group g, String sender, SubType action, String body) {
        for (String member : g.members) {
            Session s = online.get(member);
            String host = s == null ? "localhost" : s.host;
            ReengMessagePacket m = new ReengMessagePacket();
            m.setPacketID(newId());
            m.setType(ReengMessagePacket.Type.groupchat);
            m.setSubType(action);
            m.setFrom(g.id + "@muc." + host + "/" + sender);
            m.setTo(member + "@" + host + "/reeng");
            m.setSender(sender);
            m.setSenderName(store.user(sender) == null ? sender : store.user(sender).name);
            m.setBody(body);
            m.setTimeSend(System.currentTimeMillis());
            deliver(member, m, true);
        }
        Session joiner = online.get(sender);
        if (joiner != null) joiner.taken(10_000);
    }

    /** Closes the user's connection from the server's side (as the real server does on its restarts). */
    public void closeSession(String number) {
        Session s = online.get(number);
        if (s != null) s.close();
    }

    /** Sends every online user the change_domain presence again, with the store's current addresses and switches. */
    public void announceDomain() {
        for (Session s : online.values()) s.send(s.changeDomain());
    }

    /** Messages kept while offline; events (typing), call signalling and no-store packets are not. */
    private static boolean keep(ReengMessagePacket m) {
        SubType t = m.getSubType();
        return !m.isNoStore() && t != SubType.typing && t != SubType.call_rtc_2 && t != SubType.call_out;
    }

    private static String newId() {
        return "server_" + Store.randomToken();
    }

    // ---- one connection

    private class Session implements Runnable {
        private final Socket socket;
        private final Writer out;
        private volatile String number;
        private String host = "localhost";
        private String resource = "reeng";
        private volatile boolean announcedOffline;
        private volatile Presence.SubType state = Presence.SubType.available;
        private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        /** The pings this server sent and waits on, by id. */
        private final Map<String, CountDownLatch> pings = new ConcurrentHashMap<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        String jid() {
            return number + "@" + host + "/" + resource;
        }

        String jidOf(String user) {
            return user + "@" + host + "/reeng";
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    try {
                        handle(PacketCodec.decode(line));
                    } catch (RuntimeException e) {
                        System.err.println("[chatserver] " + e);
                    }
                }
            } catch (IOException ignored) {
                // the client went away
            } finally {
                close();
                sessions.remove(this);
                if (number != null && online.remove(number, this)) wentOffline();
            }
        }

        synchronized boolean send(Packet packet) {
            try {
                out.write(PacketCodec.encode(packet));
                out.write('\n');
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        /**
         * Pings the client and waits for its answer, which its chat library sends once its listeners have taken the
         * packets that came before the ping; false when none came within timeoutMs.
         */
        boolean taken(long timeoutMs) {
            Ping ping = new Ping(IQ.Type.GET);
            ping.setPacketID(newId());
            ping.setFrom(host);
            ping.setTo(jid());
            CountDownLatch answered = new CountDownLatch(1);
            pings.put(ping.getPacketID(), answered);
            try {
                return send(ping) && answered.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } finally {
                pings.remove(ping.getPacketID());
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        private void handle(Packet p) {
            if (p instanceof Authentication) {
                login((Authentication) p);
            } else if (number == null) {
                if (p instanceof IQ) reply((IQ) p, new Authentication(), 401);
            } else if (p instanceof IQ) {
                IQ iq = (IQ) p;
                if (iq.getType() == IQ.Type.GET || iq.getType() == IQ.Type.SET) query(iq);
                CountDownLatch ping = iq.getType() == IQ.Type.RESULT ? pings.get(iq.getPacketID()) : null;
                if (ping != null) ping.countDown();
            } else if (p instanceof Presence) {
                presence((Presence) p);
            } else if (p instanceof ReengMessagePacket) {
                message((ReengMessagePacket) p);
            }
        }

        /** Sends the answer to the request: same id, RESULT or (code > 0) ERROR with the code. */
        private void reply(IQ request, IQ answer, int code) {
            answer.setPacketID(request.getPacketID());
            answer.setTo(number == null ? null : jid());
            answer.setFrom(request.getTo());
            answer.setType(code > 0 ? IQ.Type.ERROR : IQ.Type.RESULT);
            if (code > 0) answer.setError(new XMPPError(code));
            send(answer);
        }

        // ---- login

        private void login(Authentication auth) {
            Store.User user = store.user(auth.getUsername());
            boolean ok;
            if (number != null) {
                ok = false;
            } else if ("code".equals(auth.getMechanism())) {
                ok = store.useOtp(user, auth.getPassword());
            } else {
                ok = user != null && user.sessionToken != null && user.sessionToken.equals(auth.getToken());
            }
            if (!ok) {
                reply(auth, new Authentication(), 401);
                return;
            }
            // A code login starts a new session token; a token login keeps the one it showed.
            if ("code".equals(auth.getMechanism())) user.sessionToken = Store.randomToken();
            if (auth.getTo() != null) host = auth.getTo();
            if (auth.getResource() != null) resource = auth.getResource();
            if (auth.getPrekey() != null) user.preKey = auth.getPrekey();
            number = user.number;
            user.online = true;
            // The answer the login waits for is the NonSASLAuthInfo itself (same id): the connection's collector and
            // the client's SuccessNonSASLListener (added before the login) both get it.
            NonSASLAuthInfo info = new NonSASLAuthInfo();
            info.setToken(user.sessionToken);
            info.setUuid(user.uuid);
            reply(auth, info, 0);
            send(changeDomain());
            // Then what came while the user was offline, before anything routed to them from now on.
            synchronized (this) {
                List<String> kept;
                synchronized (offline) {
                    online.put(number, this);
                    kept = offline.remove(number);
                }
                if (kept == null) return;
                for (String line : kept) {
                    Packet packet = PacketCodec.decode(line);
                    if (packet instanceof ReengMessagePacket) {
                        ((ReengMessagePacket) packet).setTimeReceive(System.currentTimeMillis());
                    }
                    send(packet);
                }
            }
        }

        /** The server's addresses (the same message domain as the login reply, so no reconnect) and switches. */
        private Presence changeDomain() {
            Presence p = new Presence(Presence.Type.available);
            p.setSubType(Presence.SubType.change_domain);
            p.setFrom(host);
            p.setTo(jid());
            p.setTimeServer(System.currentTimeMillis());
            p.setSsl(2);
            p.setDomainMsg(store.chatAddress);
            p.setDomainFile(store.restBase);
            p.setDomainImage(store.restBase);
            p.setDomainFileV1(store.restBase);
            p.setDomainImageV1(store.restBase);
            p.setMochaApi(store.restBase);
            p.setUsingDesktop(0);
            p.setFCallViaFS(config("fCallViaFS", 0));
            p.setCalloutGlobalEnable(config("calloutGlobalEnable", 0));
            p.setCallOut(config("callOut", 0));
            p.setE2eChatEnable(config("e2eChatEnable", 0));
            p.setE2eCallEnable(config("e2eCallEnable", 0));
            p.setOperator(configString("operator"));
            p.setAvnoNumber(configString("avnoNumber"));
            return p;
        }

        // ---- IQs

        private void query(IQ iq) {
            if (iq instanceof Ping) {
                reply(iq, new Ping(IQ.Type.RESULT), 0);
            } else if (iq instanceof IQCall) {
                IQCall answer = new IQCall(((IQCall) iq).getNameSpace());
                answer.setCallSession(((IQCall) iq).getCallSession());
                answer.setIceServers(new ArrayList<>());
                reply(iq, answer, 0);
            } else if (iq instanceof IQBackupMsg) {
                reply(iq, new IQBackupMsg(), 0);
            } else if (iq instanceof IQInfo) {
                IQInfo info = (IQInfo) iq;
                String ns = String.valueOf(info.getNameSpace());
                Store.User me = store.user(number);
                int code = 0;
                switch (ns) {
                    case "client_info":
                        me.info = Store.GSON.toJson(info.getElements());
                        break;
                    case "contactInfo":
                        break;
                    case "reeng:iq:e2e":
                        me.preKey = info.getElement("e2e_prekey");
                        Presence e2e = new Presence(Presence.Type.available);
                        e2e.setSubType(Presence.SubType.e2e);
                        e2e.setPreKey(me.preKey);
                        toWatchers(e2e);
                        break;
                    case IQ_GROUP:
                        code = group(info);
                        break;
                    default:
                        code = 501;
                }
                reply(iq, new IQInfo(ns), code);
            } else {
                reply(iq, new IQInfo("unknown"), 501);
            }
        }

        // ---- presences

        private void presence(Presence p) {
            Store.User me = store.user(number);
            switch (p.getType()) {
                case subscribe: {
                    String target = local(p.getTo());
                    Store.User u = store.user(target);
                    if (u == null) return;
                    subscriptions.add(target);
                    Session s = online.get(target);
                    Presence now = new Presence(s != null ? Presence.Type.available : Presence.Type.unavailable);
                    now.setSubType(s != null ? s.state : Presence.SubType.normal);
                    now.setFrom(jidOf(target));
                    now.setTo(jid());
                    now.setTimeStamp(s != null ? System.currentTimeMillis() : u.lastSeen);
                    now.setNowSv(System.currentTimeMillis());
                    send(now);
                    return;
                }
                case unavailable:
                    wentOffline(p);
                    return;
                case available:
                    break;
                default:
                    return;
            }
            me.online = true;
            announcedOffline = false;
            Presence.SubType sub = p.getSubType();
            if (sub == Presence.SubType.foreground || sub == Presence.SubType.background
                    || sub == Presence.SubType.available) {
                state = sub;
            }
            if (sub == Presence.SubType.change_status) me.status = p.getStatus();
            Presence copy = PacketCodec.copy(p);
            copy.setTimeStamp(System.currentTimeMillis());
            copy.setNowSv(System.currentTimeMillis());
            toWatchers(copy);
        }

        void wentOffline() {
            if (!announcedOffline) wentOffline(new Presence(Presence.Type.unavailable));
        }

        private void wentOffline(Presence p) {
            Store.User me = store.user(number);
            me.lastSeen = System.currentTimeMillis();
            me.online = false;
            announcedOffline = true;
            Presence copy = PacketCodec.copy(p);
            if (copy.getSubType() == null) copy.setSubType(Presence.SubType.normal);
            copy.setTimeStamp(me.lastSeen);
            copy.setNowSv(me.lastSeen);
            toWatchers(copy);
        }

        /** To every online user who has this user in their contacts, shares a group with them or asked for them. */
        private void toWatchers(Presence p) {
            p.setFrom(jid());
            for (Session s : online.values()) {
                if (s == this || number.equals(s.number)) continue;
                Store.User u = store.user(s.number);
                if (u.contacts.contains(number) || s.subscriptions.contains(number) || shareGroup(number, s.number)) {
                    Presence copy = PacketCodec.copy(p);
                    copy.setTo(s.jid());
                    s.send(copy);
                }
            }
        }

        // ---- messages

        private void message(ReengMessagePacket m) {
            SubType sub = m.getSubType();
            // no_route packets are the clients' receipts for packets the server sent them: nothing to pass on.
            if (sub == SubType.no_route) return;
            if (m.getTimeSend() == 0) m.setTimeSend(System.currentTimeMillis());
            m.setTimeReceive(System.currentTimeMillis());
            if (sub != SubType.typing) {
                EventReceivedMessage ack = new EventReceivedMessage(m.getPacketID());
                ack.setFrom(m.getTo() != null ? m.getTo() : host);
                ack.setTo(jid());
                send(ack);
            }
            String to = m.getTo();
            String target = local(to);
            if (target == null) return;
            String where = domain(to);
            if (where.startsWith("muc.")) {
                toGroup(target, m);
            } else if (where.startsWith("broadcast.")) {
                if (m.getPhoneNumbers() == null) return;
                for (String n : m.getPhoneNumbers()) {
                    ReengMessagePacket c = PacketCodec.copy(m);
                    c.setPhoneNumbers(null);
                    c.setType(ReengMessagePacket.Type.chat);
                    toUser(n, c);
                }
            } else if (where.startsWith("offical.")) {
                store.toOfficial.add(m);
            } else if (!where.startsWith("room.")) {
                toUser(target, m);
            }
        }

        private void toUser(String target, ReengMessagePacket m) {
            Store.User u = store.user(target);
            if (u != null && !target.equals(number) && u.blockedChat.contains(number) && m.getSubType() == SubType.text) {
                // The sender learns that the peer blocks them: block_user from the peer, state 1.
                ReengMessagePacket b = new ReengMessagePacket();
                b.setPacketID(newId());
                b.setType(ReengMessagePacket.Type.chat);
                b.setSubType(SubType.block_user);
                b.setFrom(jidOf(target));
                b.setTo(jid());
                b.setSenderName(u.name);
                b.setState("1");
                send(b);
            }
            if (u == null || target.equals(number) || u.blockedChat.contains(number)) return;
            ReengMessagePacket c = PacketCodec.copy(m);
            c.setFrom(jid());
            c.setTo(jidOf(target));
            deliver(target, c, keep(c));
        }

        private void toGroup(String groupId, ReengMessagePacket m) {
            Store.Group g = store.groups.get(groupId);
            if (g == null || !g.members.contains(number)) return;
            List<String> to = new ArrayList<>();
            boolean event = m instanceof ReengEventPacket;
            if (event && ((ReengEventPacket) m).getEventType() != ReengEventPacket.EventType.react) {
                // delivered / seen go to the author of the messages, named in sender
                if (m.getSubType() == SubType.typing || m.getSender() == null) return;
                to.add(m.getSender());
            } else {
                to.addAll(g.members);
                m.setSender(number);
                if (m.getSenderName() == null) m.setSenderName(store.user(number).name);
            }
            for (String member : to) {
                if (member.equals(number) || !g.members.contains(member)) continue;
                ReengMessagePacket c = PacketCodec.copy(m);
                c.setFrom(groupId + "@muc." + host + "/" + number);
                c.setTo(jidOf(member));
                deliver(member, c, keep(c));
            }
        }

        // ---- groups

        /** Runs a group command; 0 when done, else the error code. */
        private int group(IQInfo iq) {
            String action = iq.getElement("action");
            String groupId = local(iq.getTo());
            if (action == null || groupId == null) return 400;
            Store.Group g = store.groups.get(groupId);
            if ("create".equals(action)) {
                if (g != null) return 409;
                g = new Store.Group();
                g.id = groupId;
                g.name = iq.getElement("name");
                g.owner = number;
                g.members.add(number);
                for (String n : list(iq.getElement("members"))) if (!g.members.contains(n)) g.members.add(n);
                g.admins.add(number);
                store.groups.put(groupId, g);
                notifyGroup(g, SubType.create, g.name, List.of());
                return 0;
            }
            if (g == null) return 404;
            if (!g.members.contains(number)) return 403;
            boolean admin = g.admins.contains(number);
            String member = iq.getElement("member");
            switch (action) {
                case "invite": {
                    List<String> added = new ArrayList<>();
                    for (String n : list(iq.getElement("members"))) {
                        if (!g.members.contains(n)) {
                            g.members.add(n);
                            added.add(n);
                        }
                    }
                    if (!added.isEmpty()) notifyGroup(g, SubType.invite, String.join(",", added), List.of());
                    return 0;
                }
                case "kick": {
                    if (!admin) return 403;
                    List<String> kicked = list(iq.getElement("members"));
                    kicked.retainAll(g.members);
                    kicked.remove(number);
                    if (kicked.isEmpty()) return 404;
                    g.members.removeAll(kicked);
                    g.admins.removeAll(kicked);
                    notifyGroup(g, SubType.kick, String.join(",", kicked), kicked);
                    return 0;
                }
                case "leave":
                    g.members.remove(number);
                    g.admins.remove(number);
                    notifyGroup(g, SubType.leave, null, List.of());
                    return 0;
                case "make_admin":
                    if (!admin) return 403;
                    if (!g.members.contains(member)) return 404;
                    if (!g.admins.contains(member)) g.admins.add(member);
                    notifyGroup(g, SubType.make_admin, member, List.of());
                    return 0;
                case "remove_admin":
                    if (!admin) return 403;
                    if (!g.admins.remove(member)) return 404;
                    notifyGroup(g, SubType.remove_admin, member, List.of());
                    return 0;
                case "rename":
                    g.name = iq.getElement("name");
                    notifyGroup(g, SubType.rename, g.name, List.of());
                    return 0;
                case "change_avatar":
                    g.avatar = iq.getElement("avatar");
                    notifyGroup(g, SubType.change_avatar, g.avatar, List.of());
                    return 0;
                case "set_private":
                    if (!admin) return 403;
                    g.privateState = "1".equals(iq.getElement("state")) ? 1 : 0;
                    notifyGroup(g, SubType.set_private, String.valueOf(g.privateState), List.of());
                    return 0;
                case "dissolve":
                    if (!number.equals(g.owner)) return 403;
                    store.groups.remove(groupId);
                    notifyGroup(g, SubType.dissolve, null, List.of());
                    return 0;
                default:
                    return 400;
            }
        }

        /**
         * The group's notice (what the client's ConversationHandler.handleConfigGroup reads: type groupchat, the action
         * as sub-type, from group@muc.host/actor, sender, body) to every member and to the removed ones, but not to
         * the actor, whose client applies the change itself when the IQ succeeds.
         */
        private void notifyGroup(Store.Group g, SubType action, String body, List<String> removed) {
            List<String> to = new ArrayList<>(g.members);
            to.addAll(removed);
            for (String member : to) {
                if (member.equals(number)) continue;
                ReengMessagePacket m = new ReengMessagePacket();
                m.setPacketID(newId());
                m.setType(ReengMessagePacket.Type.groupchat);
                m.setSubType(action);
                m.setFrom(g.id + "@muc." + host + "/" + number);
                m.setTo(jidOf(member));
                m.setSender(number);
                m.setSenderName(store.user(number).name);
                m.setBody(body);
                m.setTimeSend(System.currentTimeMillis());
                deliver(member, m, true);
            }
        }
    }
}
