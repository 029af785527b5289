// Stand-in for the group part of the maker's REST server: the user's group list (mucroom), the invite link and the
// join requests (invite-group), the group permissions, and the group avatar's upload and download.
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrolix.citizens.localserver.RestServer.Reply;
import com.jalrolix.citizens.localserver.RestServer.Request;
import com.jalrolix.citizens.localserver.RestServer.Upload;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.packet.ReengMessagePacket;

public class RestGroups {

    private static final String BIZ = "/ReengBackendBiz/";
    /** The names of the positions of the client's permission string "1|0|1|1|1|0|1" (ManagerPermissionGroupViewModel). */
    static final String[] PERMISSIONS =
            {"changeAvatarName", "addMember", "pinMessage", "createVote", "sendAnyMessage", "forwardMessage", "takeScreenShot"};

    /** How a join made here reaches the group's members (set by LocalServers to the chat server's groupNotice). */
    public interface Notices {
        void send(Store.Group g, String sender, ReengMessagePacket.SubType action, String body);
    }

    private static final Map<Store, Notices> NOTICES = new ConcurrentHashMap<>();

    public static void setNotices(Store store, Notices notices) {
        if (notices == null) NOTICES.remove(store);
        else NOTICES.put(store, notices);
    }

    /**
     * The "join" notice of a new member to the group's members: ConversationHandler.handleConfigGroup adds sender,
     * and Utils.getContentMessageNotify reads the body as a JSON list of the numbers.
     */
    private static void joined(Store store, Store.Group g, String member) {
        Notices n = NOTICES.get(store);
        JsonArray who = new JsonArray();
        who.add(member);
        if (n != null) n.send(g, member, ReengMessagePacket.SubType.join, who.toString());
    }

    public static void register(RestServer server, Store store) {
        // ConversationHandler.loadGroupConversation: plain data, an array of the caller's groups.
        server.route(BIZ + "mucroom/getlist/v2", req -> {
            Store.User user = caller(store, req, req.field("msisdn"));
            if (user == null) return denied();
            JsonArray list = new JsonArray();
            for (Store.Group g : store.groupsOf(user.number)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", g.id);
                o.addProperty("name", g.name == null ? "" : g.name);
                o.addProperty("avatar", g.avatar);
                o.addProperty("joined", 1);
                o.addProperty("owner", g.owner);
                o.add("members", Store.GSON.toJsonTree(g.members));
                o.add("admins", Store.GSON.toJsonTree(admins(g)));
                list.add(o);
            }
            JsonObject reply = ok();
            reply.add("data", list);
            return Reply.json(reply);
        });

        // FetchGroupDetail: code 200 when the invite link is on, 201 when off; data encrypted GroupDetail.
        server.route(BIZ + "invite-group/getGroupDetails", req -> {
            String groupId = req.field("groupId");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            if (user == null) return denied();
            Store.Group g = store.groups.get(groupId);
            if (g == null) return Reply.json(result(404, "group not found"));
            JsonObject detail = new JsonObject();
            detail.addProperty("subject", g.name);
            detail.addProperty("avatar_path", RestFiles.avatarPath(store, g.avatar));
            JsonArray owners = new JsonArray();
            for (String n : admins(g)) owners.add(member(store, n));
            JsonArray members = new JsonArray();
            for (String n : g.members) members.add(member(store, n));
            detail.add("owner", owners);
            detail.add("member", members);
            detail.addProperty("total_member", g.members.size());
            detail.addProperty("state", g.members.contains(user.number) ? 2 : g.pending.contains(user.number) ? 1 : 0);
            JsonObject reply = result(g.linkState == 1 ? 200 : 201, "Success");
            reply.addProperty("data", ServerCrypto.encrypt(detail.toString(), user.sessionToken));
            return Reply.json(reply);
        });

        // ConversationHandler.setLinkState: state 1 turns the invite link on, 0 off.
        server.route(BIZ + "invite-group/setLinkState", req -> {
            String groupId = req.field("groupId");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            Store.Group g = store.groups.get(groupId);
            if (user == null || g == null || !g.members.contains(user.number)) return denied();
            g.linkState = "1".equals(req.field("state")) ? 1 : 0;
            return Reply.json(ok());
        });

        // JoinGroup (by the invite link): errorCode 2 already a member, 3 joined, 1 waiting for approval, 4 no admin.
        server.route(BIZ + "invite-group/addPendingMember", req -> {
            String groupId = req.field("groupId");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            if (user == null) return denied();
            Store.Group g = store.groups.get(groupId);
            if (g == null) return Reply.json(response(404, "group not found"));
            if (g.linkState != 1) return Reply.json(response(403, "invite link is off"));
            int code;
            if (g.members.contains(user.number)) {
                code = 2;
            } else if (g.privateState != 1) {
                g.members.add(user.number);
                g.pending.remove(user.number);
                joined(store, g, user.number);
                code = 3;
            } else if (admins(g).isEmpty()) {
                code = 4;
            } else {
                if (!g.pending.contains(user.number)) g.pending.add(user.number);
                code = 1;
            }
            JsonObject reply = ok();
            reply.addProperty("errorCode", code);
            return Reply.json(reply);
        });

        // FetchListPendingMemberGroup: data encrypted {pendingMembers: [{msisdn, name}]}.
        server.route(BIZ + "invite-group/getPendingMembers", req -> {
            String groupId = req.field("groupId");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            Store.Group g = store.groups.get(groupId);
            if (user == null || g == null || !g.members.contains(user.number)) return denied();
            JsonArray pending = new JsonArray();
            for (String n : g.pending) {
                JsonObject o = new JsonObject();
                o.addProperty("msisdn", n);
                Store.User u = store.user(n);
                o.addProperty("name", u == null ? n : u.name);
                pending.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("pendingMembers", pending);
            JsonObject reply = ok();
            reply.addProperty("data", ServerCrypto.encrypt(data.toString(), user.sessionToken));
            return Reply.json(reply);
        });

        // requestSetApprovalGroup: enable 1 makes joining by link wait for an admin's approval (privateState 1).
        server.route(BIZ + "invite-group/setApprovals", req -> {
            String groupId = req.field("groupId");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            Store.Group g = store.groups.get(groupId);
            if (user == null || g == null || !admins(g).contains(user.number)) return denied();
            g.privateState = "1".equals(req.field("enable")) ? 1 : 0;
            JsonObject reply = ok();
            reply.addProperty("errorCode", 0);
            return Reply.json(reply);
        });

        // requestSetActionGroup: an admin approves (action 1: the member joins) or rejects (0) a pending member.
        server.route(BIZ + "invite-group/setAction", req -> {
            String groupId = req.field("groupId");
            String member = req.field("member");
            String action = req.field("action");
            Store.User user = caller(store, req, req.field("msisdn"), groupId, member, action);
            Store.Group g = store.groups.get(groupId);
            if (user == null || g == null || !admins(g).contains(user.number)) return denied();
            if (!g.pending.remove(member)) return Reply.json(response(404, "no such request"));
            if ("1".equals(action) && !g.members.contains(member)) {
                g.members.add(member);
                joined(store, g, member);
            }
            JsonObject reply = ok();
            reply.addProperty("errorCode", 0);
            return Reply.json(reply);
        });

        // requestSetGroupPermission: data "1|0|1|1|1|0|1", kept by name in group.permissions; signed with the host.
        server.route(BIZ + "settingApp/setGroupPermission", req -> {
            Store.User user = caller(store, req, req.field("user"), req.field("resource"));
            Store.Group g = store.groups.get(req.field("group_id"));
            if (user == null || g == null || !admins(g).contains(user.number)) return denied();
            String[] flags = String.valueOf(req.field("data")).split("\\|");
            for (int i = 0; i < PERMISSIONS.length && i < flags.length; i++) g.permissions.put(PERMISSIONS[i], flags[i]);
            return Reply.json(ok());
        });

        // FileUploadHandlerImp.uploadAvatarGroup: the picture becomes the group's avatar; avatar_date names it.
        server.route("/api/group/upload", req -> {
            String groupId = req.field("groupid");
            Store.User user = caller(store, req, req.field("msisdn"), groupId);
            Store.Group g = store.groups.get(groupId);
            Upload file = req.files.get("uploadfile");
            JsonObject reply = new JsonObject();
            if (user == null || g == null || !g.members.contains(user.number) || file == null) {
                reply.addProperty("errorCode", 401);
                reply.addProperty("message", "not allowed");
                return Reply.json(reply);
            }
            Store.StoredFile stored = RestFiles.keep(store, groupId, file);
            g.avatar = stored.id;
            reply.addProperty("errorCode", 200);
            reply.addProperty("message", "Success");
            reply.addProperty("avatar_date", stored.id);
            return Reply.json(reply);
        });

        // Utils.getAvatarGroupUrl (?groupid=..&lavatar=..): the group's current avatar.
        server.route("/api/group/download", req -> {
            Store.Group g = store.groups.get(String.valueOf(req.field("groupid")));
            return RestFiles.serve(g == null || g.avatar == null ? null : store.files.get(g.avatar));
        });
    }

    /** The owner first, then the other admins. */
    static Set<String> admins(Store.Group g) {
        Set<String> out = new LinkedHashSet<>();
        if (g.owner != null) out.add(g.owner);
        out.addAll(g.admins);
        return out;
    }

    private static JsonObject member(Store store, String number) {
        Store.User u = store.user(number);
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", number);
        o.addProperty("name", u == null ? number : u.name);
        o.addProperty("lastAvatar", u == null || u.avatar == null ? "" : u.avatar);
        return o;
    }

    /**
     * The user who sent the request, or null: the "security" field must decrypt to {token, md5} with the user's chat
     * session token and the MD5 of what the client signs (EncryptData.encryptDataV2): number, the given values,
     * token, timestamp.
     */
    static Store.User caller(Store store, Request req, String number, String... signed) {
        Store.User user = store.user(number);
        String plain = req.field("security") == null ? null : ServerCrypto.decryptSecurity(req.field("security"));
        if (user == null || user.sessionToken == null || plain == null) return null;
        JsonObject security;
        try {
            security = JsonParser.parseString(plain).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        StringBuilder text = new StringBuilder(number);
        for (String s : signed) text.append(s);
        text.append(user.sessionToken).append(req.field("timestamp"));
        boolean ok = security.has("token") && user.sessionToken.equals(security.get("token").getAsString())
                && security.has("md5") && md5(text.toString()).equals(security.get("md5").getAsString());
        return ok ? user : null;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject result(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    static JsonObject ok() {
        return result(200, "Success");
    }

    /** A refusal as the invite-group callers read it: their error text is in "response". */
    private static JsonObject response(int code, String text) {
        JsonObject o = result(code, text);
        o.addProperty("response", text);
        return o;
    }

    static Reply denied() {
        return Reply.json(response(401, "not allowed"));
    }
}
