// Stand-in for the file part of the maker's REST server: media upload and download, thumbnails and user avatars,
// the file domain's downloads (/files/<id>/<name>), and the message backups (backupmessage upload, list, delete).
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalrolix.citizens.localserver.RestServer.Reply;
import com.jalrolix.citizens.localserver.RestServer.Upload;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestFiles {

    private static final String BIZ = "/ReengBackendBiz/";
    /** Where the file domain serves stored files: the client asks for domainFileV1 + "/files/<id>/<name>". */
    static final String FILES = "/files/";

    public static void register(RestServer server, Store store) {
        // FileUploadHandlerImp.uploadFileMessage: fields msisdn, type, token (the chat session token), file "uploadfile".
        // The sender puts link in the packet's mediaLink (the peer prepends its domainFileV1) and thumb in videoThumb
        // (the peer downloads it as it is, so it is a whole URL).
        server.route("/api/media/upload", req -> {
            Store.User user = store.user(req.field("msisdn"));
            Upload upload = req.files.get("uploadfile");
            JsonObject reply = new JsonObject();
            if (user == null || user.sessionToken == null || !user.sessionToken.equals(req.field("token")) || upload == null) {
                reply.addProperty("errorCode", 401);
                reply.addProperty("message", "not allowed");
                return Reply.json(reply);
            }
            Store.StoredFile f = keep(store, user.number, upload);
            reply.addProperty("errorCode", 0);
            reply.addProperty("message", f.id);
            reply.addProperty("link", path(f));
            reply.addProperty("thumb", store.restBase + "/api/thumbnail/download?id=" + f.id);
            return Reply.json(reply);
        });
        server.route("/api/media/download", req -> serve(store.files.get(String.valueOf(req.field("id")))));
        // A media thumbnail (?id=<file id>) or a user's avatar (Utils.getAvatarUrl / getAvatarFull: ?ac=<number>&t=..).
        server.route("/api/thumbnail/download", req -> serve(thumbnail(store, req)));
        server.route("/api/thumbnail/download-orginal", req -> serve(thumbnail(store, req)));
        server.routePrefix(FILES, req -> {
            String rest = req.path.substring(FILES.length());
            int slash = rest.indexOf('/');
            return serve(store.files.get(slash < 0 ? rest : rest.substring(0, slash)));
        });

        // FileUploadHandlerImp.uploadBackupFile, signed msisdn + clientType + revision + synDesktop + token + timestamp.
        server.route(BIZ + "backupmessage/upload", req -> {
            Store.User user = RestGroups.caller(store, req, req.field("msisdn"),
                    req.field("clientType"), req.field("revision"), req.field("synDesktop"));
            Upload upload = req.files.get("uploadfile");
            if (user == null || upload == null) return RestGroups.denied();
            Store.StoredFile f = keep(store, user.number, upload);
            JsonObject backup = new JsonObject();
            backup.addProperty("path", path(f).substring(1));
            backup.addProperty("createdDate", f.time);
            backup.addProperty("capacity", f.bytes.length);
            store.backups.computeIfAbsent(user.number, k -> new CopyOnWriteArrayList<>()).add(0, backup);
            return Reply.json(RestGroups.ok());
        });
        // BackupMessageHandler.getBackupFile: plain data, the user's backups newest first; RestoreMessageActivity
        // downloads domainFileV1 + "/" + path.
        server.route(BIZ + "backupmessage/list", req -> {
            Store.User user = RestGroups.caller(store, req, req.field("msisdn"));
            if (user == null) return RestGroups.denied();
            JsonArray list = new JsonArray();
            for (JsonObject b : backups(store, user.number)) list.add(b);
            JsonObject reply = RestGroups.ok();
            reply.add("data", list);
            return Reply.json(reply);
        });
        // No caller in the client: signed like the list; deletes the backup at "path", or all of them without it.
        server.route(BIZ + "backupmessage/delete", req -> {
            Store.User user = RestGroups.caller(store, req, req.field("msisdn"));
            if (user == null) return RestGroups.denied();
            String only = req.field("path");
            for (JsonObject b : backups(store, user.number)) {
                String p = b.get("path").getAsString();
                if (only != null && !only.equals(p)) continue;
                backups(store, user.number).remove(b);
                store.files.remove(p.split("/")[1]); // path "files/<id>/<name>"
            }
            return Reply.json(RestGroups.ok());
        });
    }

    private static List<JsonObject> backups(Store store, String number) {
        return store.backups.computeIfAbsent(number, k -> new CopyOnWriteArrayList<>());
    }

    private static Store.StoredFile thumbnail(Store store, RestServer.Request req) {
        if (req.field("id") != null) return store.files.get(req.field("id"));
        Store.User user = store.user(req.field("ac"));
        return user == null || user.avatar == null ? null : store.files.get(user.avatar);
    }

    /** Keeps an uploaded file; its type comes from its name (the client sends every part as any type). */
    static Store.StoredFile keep(Store store, String owner, Upload upload) {
        String name = upload.fileName == null || upload.fileName.isEmpty() ? "file" : upload.fileName;
        String type = URLConnection.guessContentTypeFromName(name);
        return store.putFile(owner, name, type == null ? "application/octet-stream" : type, upload.bytes);
    }

    /** The file domain's path of a stored file: /files/<id>/<name>. */
    static String path(Store.StoredFile f) {
        return FILES + f.id + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The file domain's path of the stored file with this id, "" for none (GroupDetail.avatar_path). */
    static String avatarPath(Store store, String fileId) {
        Store.StoredFile f = fileId == null ? null : store.files.get(fileId);
        return f == null ? "" : path(f);
    }

    static Reply serve(Store.StoredFile f) {
        return f == null ? Reply.status(404) : Reply.bytes(f.contentType, f.bytes);
    }
}
