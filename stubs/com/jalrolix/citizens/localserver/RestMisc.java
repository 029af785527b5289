// Stand-in for part of the maker's REST server: recall for everyone, polls, sticker packs and their download, official
// accounts with their service actions, and the couple card (fortune). Packets the peers must get after these calls go
// through the chat server (setDelivery).
package com.jalrolix.citizens.localserver;

import com.jalrolix.citizens.localserver.RestServer.Reply;
import com.jalrolix.citizens.localserver.RestServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.packet.ReengMessagePacket;

public class RestMisc {

    private static final String BIZ = "/ReengBackendBiz/";
    /** Generated images: image/oa/{serviceId}.png, image/sticker/{collectionId}/{avatar|preview|stickerId}.png. */
    private static final String IMAGE = BIZ + "image/";

    /** Hands a packet to the client of the user with this number (the chat server routes or keeps it). */
    public interface Delivery {
        void deliver(String number, ReengMessagePacket packet);
    }

    private static final Map<Store, Delivery> DELIVERIES = new ConcurrentHashMap<>();

    /** Set by the chat server when it starts: how the packets these routes make reach the peers. */
    public static void setDelivery(Store store, Delivery delivery) {
        if (delivery == null) DELIVERIES.remove(store);
        else DELIVERIES.put(store, delivery);
    }

    private final Store store;
    /** Recalled messages by packet id: who recalled it, in which conversation, when. */
    private final Map<String, JsonObject> recalls = new ConcurrentHashMap<>();

    private RestMisc(Store store) {
        this.store = store;
    }

    public static void register(RestServer server, Store store) {
        RestMisc m = new RestMisc(store);
        server.route(BIZ + "restore/message/v2", m::recall);
        server.route(BIZ + "poll/create/v3", m::createPoll);
        server.route(BIZ + "poll/vote/v2", m::votePoll);
        server.route(BIZ + "poll/find/byId/v2", m::findPoll);
        server.route(BIZ + "poll/addMore/V2", m::addPollOptions);
        server.route(BIZ + "sticker/getAllCollection/v2.2", m::stickerCollections);
        server.route(BIZ + "downloadSticker/v21", m::downloadSticker);
        server.route(BIZ + "config/getOfficialAccount/v2", m::officialAccounts);
        server.route(BIZ + "feedback/getServiceActionList/v2", m::serviceActions);
        server.route(BIZ + "fortune/double/v1", m::fortune);
        server.routePrefix(IMAGE, m::image);
    }

    // ---- recall ----

    /** packetId, to (peer number or group id), type (conversation type, 1 = group): the peers get a restore packet. */
    private Reply recall(Request req) {
        Store.User user = caller(req, "security", "msisdn", "packetId", "to");
        if (user == null) return error(401, "Unauthorized");
        String packetId = req.field("packetId");
        String to = req.field("to");
        if (packetId == null || packetId.isEmpty() || to == null) return error(400, "Missing packetId or to");
        JsonObject record = new JsonObject();
        record.addProperty("from", user.number);
        record.addProperty("to", to);
        record.addProperty("time", System.currentTimeMillis());
        if (recalls.putIfAbsent(packetId, record) == null) {
            boolean group = "1".equals(req.field("type"));
            for (String peer : peers(user.number, to, group)) {
                ReengMessagePacket p = packet(user, to, group, req.field("host"), peer);
                p.setSubType(ReengMessagePacket.SubType.restore);
                p.setFileId(packetId);
                deliver(peer, p);
            }
        }
        return ok(null);
    }

    // ---- polls ----

    /** title, choice, anonymous, groupId, options (JSON list of titles), enableAddVote, expireAt, pin. */
    private Reply createPoll(Request req) {
        Store.User user = caller(req, "security", "msisdn", "groupId", "title", "anonymous", "enableAddVote",
                "expireAt", "choice", "options", "pin", "clientType", "revision");
        if (user == null) return error(401, "Unauthorized");
        String title = req.field("title");
        String groupId = req.field("groupId");
        JsonArray titles = jsonArray(req.field("options"));
        if (title == null || groupId == null || titles.size() == 0) return error(400, "Missing title, groupId or options");
        JsonObject poll = new JsonObject();
        poll.addProperty("id", Store.randomToken());
        poll.addProperty("groupId", groupId);
        poll.addProperty("creator", user.number);
        poll.addProperty("title", title);
        poll.add("options", new JsonArray());
        for (JsonElement t : titles) addOption(poll, t.getAsString());
        poll.addProperty("createAt", System.currentTimeMillis());
        poll.addProperty("expireAt", number(req.field("expireAt")));
        poll.addProperty("pin", number(req.field("pin")));
        poll.addProperty("pinStatus", 0);
        poll.addProperty("enableAddVote", number(req.field("enableAddVote")));
        poll.addProperty("choice", number(req.field("choice")));
        poll.addProperty("close", 0);
        store.polls.put(poll.get("id").getAsString(), poll);
        tellPoll(user, poll, "create_poll", null, req.field("host"));
        synchronized (poll) {
            return ok(view(poll, user.number));
        }
    }

    /** pollId, optionOldIds, optionNewIds: the user's votes become exactly optionNewIds. */
    private Reply votePoll(Request req) {
        Store.User user = caller(req, "security", "msisdn", "pollId", "optionNewIds", "optionOldIds", "clientType",
                "revision");
        if (user == null) return error(401, "Unauthorized");
        JsonObject poll = store.polls.get(String.valueOf(req.field("pollId")));
        if (poll == null) return error(404, "Poll not found");
        Set<String> chosen = new HashSet<>();
        for (JsonElement e : jsonArray(req.field("optionNewIds"))) chosen.add(e.getAsString());
        synchronized (poll) {
            if (poll.get("close").getAsInt() == 1) return error(400, "Poll closed");
            if (poll.get("choice").getAsInt() != 2 && chosen.size() > 1) return error(400, "Only one answer allowed");
            for (JsonElement e : poll.getAsJsonArray("options")) {
                JsonObject o = e.getAsJsonObject();
                JsonArray voters = o.getAsJsonArray("voters");
                voters.remove(new JsonPrimitive(user.number));
                if (chosen.contains(o.get("id").getAsString())) voters.add(user.number);
            }
        }
        // The peers' clients read the options in the packet as the voter's choices now.
        tellPoll(user, poll, "vote_poll", chosen, req.field("host"));
        synchronized (poll) {
            return ok(view(poll, user.number));
        }
    }

    /** pollId: the poll with its options, voters, and the caller's own choices. */
    private Reply findPoll(Request req) {
        Store.User user = caller(req, "security", "msisdn", "pollId", "clientType", "revision");
        if (user == null) return error(401, "Unauthorized");
        JsonObject poll = store.polls.get(String.valueOf(req.field("pollId")));
        if (poll == null) return error(404, "Poll not found");
        synchronized (poll) {
            return ok(view(poll, user.number));
        }
    }

    /** pollId, options (titles the client has), newOptions (JSON list of titles to add). */
    private Reply addPollOptions(Request req) {
        Store.User user = caller(req, "security", "msisdn", "pollId", "newOptions", "options", "clientType", "revision");
        if (user == null) return error(401, "Unauthorized");
        JsonObject poll = store.polls.get(String.valueOf(req.field("pollId")));
        if (poll == null) return error(404, "Poll not found");
        JsonArray titles = jsonArray(req.field("newOptions"));
        if (titles.size() == 0) return error(400, "Missing newOptions");
        Set<String> added = new HashSet<>();
        synchronized (poll) {
            if (poll.get("close").getAsInt() == 1) return error(400, "Poll closed");
            if (poll.get("enableAddVote").getAsInt() != 1 && !user.number.equals(poll.get("creator").getAsString())) {
                return error(403, "Adding options is not allowed");
            }
            for (JsonElement t : titles) {
                if (!hasOption(poll, t.getAsString())) added.add(addOption(poll, t.getAsString()).get("id").getAsString());
            }
        }
        // The peers' clients read the options in the packet as the new ones.
        tellPoll(user, poll, "add_item_poll", added, req.field("host"));
        synchronized (poll) {
            return ok(view(poll, user.number));
        }
    }

    private static JsonObject addOption(JsonObject poll, String title) {
        JsonArray options = poll.getAsJsonArray("options");
        JsonObject o = new JsonObject();
        o.addProperty("id", poll.get("id").getAsString() + "-" + (options.size() + 1));
        o.addProperty("title", title);
        o.add("voters", new JsonArray());
        options.add(o);
        return o;
    }

    private static boolean hasOption(JsonObject poll, String title) {
        for (JsonElement e : poll.getAsJsonArray("options")) {
            if (title.equals(e.getAsJsonObject().get("title").getAsString())) return true;
        }
        return false;
    }

    /** A copy of the poll for one reader: each option also says whether the reader chose it and how many others did. */
    private static JsonObject view(JsonObject poll, String reader) {
        JsonObject v = poll.deepCopy();
        for (JsonElement e : v.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray voters = o.getAsJsonArray("voters");
            boolean mine = voters.contains(new JsonPrimitive(reader));
            o.addProperty("selected", mine);
            o.addProperty("countSelectExcludeUser", voters.size() - (mine ? 1 : 0));
        }
        return v;
    }

    /**
     * The poll change as a vote packet to the conversation's other members: pollType, and pollDetail = the poll as
     * that member sees it, with only the options whose ids are given (all when null).
     */
    private void tellPoll(Store.User user, JsonObject poll, String type, Set<String> optionIds, String host) {
        String to = poll.get("groupId").getAsString();
        boolean group = store.groups.containsKey(to);
        for (String peer : peers(user.number, to, group)) {
            JsonObject detail;
            synchronized (poll) {
                detail = view(poll, peer);
            }
            if (optionIds != null) {
                JsonArray some = new JsonArray();
                for (JsonElement e : detail.getAsJsonArray("options")) {
                    if (optionIds.contains(e.getAsJsonObject().get("id").getAsString())) some.add(e);
                }
                detail.add("options", some);
            }
            ReengMessagePacket p = packet(user, to, group, host, peer);
            p.setSubType(ReengMessagePacket.SubType.vote);
            p.setPollType(type);
            p.setPollDetail(Store.GSON.toJson(detail));
            p.setBody(poll.get("title").getAsString());
            p.setTagAll(true);
            deliver(peer, p);
        }
    }

    // ---- stickers ----

    /** The packs of the data file, data encrypted: {stickerCollection: [...], storeInfo: {...}}. */
    private Reply stickerCollections(Request req) {
        Store.User user = caller(req, "dataEncrypt", "msisdn");
        if (user == null) return error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (JsonElement e : store.dataArray("stickerPacks")) {
            JsonObject pack = e.getAsJsonObject();
            JsonObject c = pack.deepCopy();
            c.remove("stickers");
            long id = pack.get("collectionId").getAsLong();
            c.addProperty("numberSticker", pack.getAsJsonArray("stickers").size());
            c.addProperty("collectionAvatar", IMAGE + "sticker/" + id + "/avatar.png");
            c.addProperty("collectionPreview", IMAGE + "sticker/" + id + "/preview.png");
            list.add(c);
        }
        JsonObject storeInfo = new JsonObject();
        storeInfo.add("newCollections", new JsonArray());
        storeInfo.add("disabledCollections", new JsonArray());
        storeInfo.add("deletedCollections", new JsonArray());
        JsonObject data = new JsonObject();
        data.add("stickerCollection", list);
        data.add("storeInfo", storeInfo);
        // The client reads the plain body on the host "reeng" only.
        if ("reeng".equals(req.field("host"))) return Reply.json(data);
        return encrypted(data, user);
    }

    /** stickerid: the pack as a zip of info.json and one PNG per sticker, which the client unpacks into its folder. */
    private Reply downloadSticker(Request req) throws IOException {
        if (caller(req, "security", "msisdn", "stickerid") == null) return Reply.status(401);
        JsonObject pack = stickerPack(req.field("stickerid"));
        if (pack == null) return Reply.status(404);
        JsonArray stickers = new JsonArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement e : pack.getAsJsonArray("stickers")) {
                JsonObject s = e.getAsJsonObject();
                String file = s.get("stickerId").getAsString() + ".png";
                zip.putNextEntry(new ZipEntry(file));
                zip.write(png(color(s), true));
                zip.closeEntry();
                JsonObject info = new JsonObject();
                info.addProperty("stickerId", s.get("stickerId").getAsInt());
                info.addProperty("type", "png");
                info.addProperty("img", file);
                info.addProperty("voice", "");
                stickers.add(info);
            }
            JsonObject collection = new JsonObject();
            collection.addProperty("collectionId", pack.get("collectionId").getAsLong());
            collection.add("stickers", stickers);
            JsonArray collections = new JsonArray();
            collections.add(collection);
            JsonObject infoJson = new JsonObject();
            infoJson.add("stickerCollection", collections);
            zip.putNextEntry(new ZipEntry("info.json"));
            zip.write(Store.GSON.toJson(infoJson).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Reply.bytes("application/zip", bytes.toByteArray());
    }

    private JsonObject stickerPack(String id) {
        for (JsonElement e : store.dataArray("stickerPacks")) {
            if (e.getAsJsonObject().get("collectionId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- official accounts ----

    /** data encrypted: {listOfficial: [{serviceId, alias, avatar (full URL)}]}. */
    private Reply officialAccounts(Request req) {
        Store.User user = caller(req, "security", "msisdn");
        if (user == null) return error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (JsonElement e : store.dataArray("officialAccounts")) {
            JsonObject oa = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("serviceId", oa.get("serviceId").getAsString());
            o.addProperty("alias", oa.get("alias").getAsString());
            String avatar = oa.has("avatar") ? oa.get("avatar").getAsString()
                    : IMAGE + "oa/" + oa.get("serviceId").getAsString() + ".png";
            o.addProperty("avatar", avatar.startsWith("/") ? store.restBase + avatar : avatar);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("listOfficial", list);
        return encrypted(data, user);
    }

    /** service_id: data is the JSON text (not encrypted) {keyword, actions: [{action_title, action_icon, action_key}], messages}. */
    private Reply serviceActions(Request req) {
        if (caller(req, "security", "msisdn", "service_id") == null) return error(401, "Unauthorized");
        JsonObject oa = officialAccount(req.field("service_id"));
        if (oa == null) return error(404, "Official account not found");
        JsonObject data = new JsonObject();
        for (String key : new String[] {"keyword", "actions", "messages"}) {
            data.add(key, oa.has(key) ? oa.get(key).deepCopy() : new JsonArray());
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("desc", "success");
        body.addProperty("data", Store.GSON.toJson(data));
        return Reply.json(body);
    }

    private JsonObject officialAccount(String serviceId) {
        for (JsonElement e : store.dataArray("officialAccounts")) {
            if (e.getAsJsonObject().get("serviceId").getAsString().equals(serviceId)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- couple card ----

    /**
     * msisdnFriend, birthday_msisdn, birthday_friend (yyyy-MM-dd; the stored birthday when empty): data encrypted
     * {percent, content}, a score that depends only on the pair, and a line naming both and the gap between their
     * birthdays.
     */
    private Reply fortune(Request req) {
        Store.User user = caller(req, "security", "msisdn", "msisdnFriend", "birthday_msisdn", "birthday_friend");
        if (user == null) return error(401, "Unauthorized");
        String friendNumber = req.field("msisdnFriend");
        if (friendNumber == null || friendNumber.isEmpty()) return error(400, "Missing msisdnFriend");
        Store.User friend = store.user(friendNumber);
        String myBirthday = orElse(req.field("birthday_msisdn"), user.birthday);
        String friendBirthday = orElse(req.field("birthday_friend"), friend == null ? null : friend.birthday);
        String a = user.number + "|" + myBirthday;
        String b = friendNumber + "|" + friendBirthday;
        CRC32 crc = new CRC32();
        crc.update((a.compareTo(b) < 0 ? a + "+" + b : b + "+" + a).getBytes(StandardCharsets.UTF_8));
        int score = 50 + (int) (crc.getValue() % 50);
        String verdict = score >= 90 ? "a perfect pair" : score >= 75 ? "a great match"
                : score >= 60 ? "a good match" : "friends first, then maybe more";
        String myName = orElse(user.name, user.number);
        String friendName = friend == null ? friendNumber : orElse(friend.name, friendNumber);
        String gap = "";
        try {
            long days = Math.abs(ChronoUnit.DAYS.between(LocalDate.parse(myBirthday), LocalDate.parse(friendBirthday)));
            gap = ", born " + days + " days apart";
        } catch (RuntimeException e) {
            // no usable birthday: the line goes without the gap
        }
        JsonObject data = new JsonObject();
        data.addProperty("percent", score + "%");
        data.addProperty("content", myName + " & " + friendName + gap + ": " + verdict + ".");
        return encrypted(data, user);
    }

    // ---- generated images ----

    /** image/oa/{serviceId}.png and image/sticker/{collectionId}/{avatar|preview|stickerId}.png from the data file. */
    private Reply image(Request req) throws IOException {
        String[] parts = req.path.substring(IMAGE.length()).replace(".png", "").split("/");
        if (parts.length == 2 && parts[0].equals("oa")) {
            JsonObject oa = officialAccount(parts[1]);
            return oa == null ? Reply.status(404) : Reply.bytes("image/png", png(color(oa), false));
        }
        JsonObject pack = parts.length == 3 && parts[0].equals("sticker") ? stickerPack(parts[1]) : null;
        if (pack == null) return Reply.status(404);
        JsonArray stickers = pack.getAsJsonArray("stickers");
        if (parts[2].equals("avatar")) return Reply.bytes("image/png", png(color(stickers.get(0).getAsJsonObject()), true));
        if (parts[2].equals("preview")) {
            List<Color> colors = new ArrayList<>();
            for (JsonElement e : stickers) colors.add(color(e.getAsJsonObject()));
            return Reply.bytes("image/png", strip(colors));
        }
        for (JsonElement e : stickers) {
            if (e.getAsJsonObject().get("stickerId").getAsString().equals(parts[2])) {
                return Reply.bytes("image/png", png(color(e.getAsJsonObject()), true));
            }
        }
        return Reply.status(404);
    }

    private static Color color(JsonObject o) {
        return o.has("color") ? Color.decode(o.get("color").getAsString()) : Color.GRAY;
    }

    /** A 96 px square PNG of the colour: a round sticker on a clear ground, or a plain square. */
    private static byte[] png(Color color, boolean round) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (round) g.fillOval(4, 4, 88, 88);
        else g.fillRect(0, 0, 96, 96);
        g.dispose();
        return encode(image);
    }

    /** The pack's preview: its stickers' colours side by side. */
    private static byte[] strip(List<Color> colors) throws IOException {
        BufferedImage image = new BufferedImage(96 * colors.size(), 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colors.size(); i++) {
            g.setColor(colors.get(i));
            g.fillRect(96 * i, 0, 96, 96);
        }
        g.dispose();
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- shared ----

    /**
     * The user named by msisdn when the signature field opens to their session token and the MD5 of what the client
     * signed: the named fields' values in order, then the token and the timestamp.
     */
    private Store.User caller(Request req, String signatureField, String... signedFields) {
        Store.User user = store.user(req.field("msisdn"));
        if (user == null || user.sessionToken == null) return null;
        StringBuilder signed = new StringBuilder();
        for (String name : signedFields) signed.append(req.field(name));
        signed.append(user.sessionToken).append(req.field("timestamp"));
        return ServerCrypto.verify(req.field(signatureField), user.sessionToken, signed.toString()) ? user : null;
    }

    /** The conversation's other members: the group's members but the sender, or the peer of a 1-1 chat. */
    private List<String> peers(String sender, String to, boolean group) {
        List<String> out = new ArrayList<>();
        if (group) {
            Store.Group g = store.groups.get(to);
            if (g != null) for (String m : g.members) if (!m.equals(sender)) out.add(m);
        } else if (store.user(to) != null && !to.equals(sender)) {
            out.add(to);
        }
        return out;
    }

    /** A message from the user in the conversation to one peer: from the group (with sender) or from the user. */
    private static ReengMessagePacket packet(Store.User user, String to, boolean group, String host, String peer) {
        ReengMessagePacket p = new ReengMessagePacket();
        p.setPacketID(Store.randomToken());
        p.setTo(peer + "@" + host + "/reeng");
        if (group) {
            p.setType(ReengMessagePacket.Type.groupchat);
            p.setFrom(to + "@muc." + host);
            p.setSender(user.number);
            p.setSenderName(user.name);
        } else {
            p.setType(ReengMessagePacket.Type.chat);
            p.setFrom(user.number + "@" + host + "/reeng");
            p.setSenderName(user.name);
        }
        p.setTimeSend(System.currentTimeMillis());
        return p;
    }

    private void deliver(String number, ReengMessagePacket packet) {
        Delivery d = DELIVERIES.get(store);
        if (d != null) d.deliver(number, packet);
        else System.out.println("[localserver] no chat server to deliver to " + number + ": " + packet.toXML());
    }

    private static Reply ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("desc", "success");
        if (data != null) body.add("data", data);
        return Reply.json(body);
    }

    private static Reply encrypted(JsonObject data, Store.User user) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("desc", "success");
        body.addProperty("data", ServerCrypto.encrypt(Store.GSON.toJson(data), user.sessionToken));
        return Reply.json(body);
    }

    private static Reply error(int code, String desc) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("desc", desc);
        return Reply.json(body);
    }

    private static JsonArray jsonArray(String text) {
        try {
            JsonElement e = text == null ? null : JsonParser.parseString(text);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static long number(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
