// Stand-in for the maker's servers' data: one store that the REST server's replacement (RestServer) and the chat
// server's replacement (ChatServer) share. Users, official accounts, sticker packs and the remote config come from a
// data file given at start; everything else (codes, sessions, contacts, blocks, groups, polls, backups, files, push
// tokens and ids) is made here.
package com.jalrolix.citizens.localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    public static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user of the data file, with what the servers learn of them. */
    public static class User {
        public String number;
        /** The host app's token (what init_user / checkTokenAuthJWT sends). */
        public String token;
        public String name;
        public String avatar;
        public String birthday;
        public int gender;
        public String uuid;
        public String status;
        /** The chat session token handed out at login (NonSASLAuthInfo); the key of the encrypted REST data. */
        public volatile String sessionToken;
        /** The one-time code last made for this user (genotp or checkTokenAuthJWT), used once. */
        public volatile String otp;
        public volatile String regId;
        public volatile String preKey;
        public volatile boolean online;
        public volatile long lastSeen;
        public volatile String info;
        public final Set<String> contacts = ConcurrentHashMap.newKeySet();
        public final Set<String> blockedChat = ConcurrentHashMap.newKeySet();
        public final Set<String> blockedPush = ConcurrentHashMap.newKeySet();
        public final Map<String, String> settings = new ConcurrentHashMap<>();
    }

    /** A group chat (its id is the local part of its @muc JID). */
    public static class Group {
        public String id;
        public volatile String name;
        public volatile String avatar;
        public volatile String owner;
        public volatile int privateState;
        public volatile int linkState;
        public final List<String> members = new CopyOnWriteArrayList<>();
        public final List<String> admins = new CopyOnWriteArrayList<>();
        public final List<String> pending = new CopyOnWriteArrayList<>();
        public final Map<String, String> permissions = new ConcurrentHashMap<>();
        public volatile long createdAt = System.currentTimeMillis();
    }

    /** A stored file (uploaded media, avatars, backups). */
    public static class StoredFile {
        public String id;
        public String owner;
        public String name;
        public String contentType;
        public byte[] bytes;
        public long time = System.currentTimeMillis();
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** Polls and backups, kept as the JSON the clients send and read, by id. */
    public final Map<String, JsonObject> polls = new ConcurrentHashMap<>();
    public final Map<String, List<JsonObject>> backups = new ConcurrentHashMap<>();
    /** What users send to official accounts (for example the replies to a fake call), as those accounts' backends get it. */
    public final List<org.jivesoftware.smack.packet.ReengMessagePacket> toOfficial = new CopyOnWriteArrayList<>();
    /** The push registration tokens issued (RestFirebase), by installation id. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The whole data file: "users", "officialAccounts", "stickerPacks", "remoteConfig" and anything else it gives. */
    public final JsonObject data;

    /** The servers' own addresses, set when they start: REST as http://127.0.0.1:port, chat as 127.0.0.1:port. */
    public volatile String restBase;
    public volatile String chatAddress;

    public Store(JsonObject data) {
        this.data = data == null ? new JsonObject() : data;
        JsonElement list = this.data.get("users");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                User u = GSON.fromJson(e, User.class);
                if (u.uuid == null) u.uuid = "uuid-" + u.number;
                users.put(u.number, u);
            }
        }
    }

    public static Store load(Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    /** The named array of the data file, or an empty one. */
    public JsonArray dataArray(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public User user(String number) {
        return number == null ? null : users.get(number);
    }

    public User userByToken(String token) {
        if (token == null) return null;
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    /** A fresh random code or token of the given number of digits / characters. */
    public static String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    public static String randomToken() {
        return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }

    /** Makes and keeps a one-time code for the user; printed on the log in place of the SMS. */
    public String newOtp(User user) {
        user.otp = randomDigits(6);
        System.out.println("[localserver] one-time code for " + user.number + ": " + user.otp);
        return user.otp;
    }

    /** True once, when code is the user's current one-time code. */
    public synchronized boolean useOtp(User user, String code) {
        if (user == null || user.otp == null || !user.otp.equals(code)) return false;
        user.otp = null;
        return true;
    }

    public StoredFile putFile(String owner, String name, String contentType, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = randomToken();
        f.owner = owner;
        f.name = name;
        f.contentType = contentType;
        f.bytes = bytes;
        files.put(f.id, f);
        return f;
    }

    public List<Group> groupsOf(String number) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(number)) out.add(g);
        return out;
    }
}
