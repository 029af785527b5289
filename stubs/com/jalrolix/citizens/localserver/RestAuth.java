// Stand-in for part of the maker's REST server: login by the host app's token or by a one-time code, the push id,
// the user's own profile and notification settings (the /ReengBackendBiz/... endpoints).
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RestAuth {
    private static final String BIZ = "/ReengBackendBiz/";

    public static void register(RestServer server, Store store) {
        server.route(BIZ + "sdk/checkTokenAuthJWT", r -> checkToken(store, r.field("token")));
        server.route(BIZ + "sdk/checkTokenAuth", r -> checkToken(store, jsonBody(r).get("token").getAsString()));
        server.route(BIZ + "genotp/v31", r -> genOtp(store, r));
        server.route(BIZ + "sdk/setRegid", r -> setRegId(store, r));
        server.route(BIZ + "user/getUserInfo/v3", r -> getUserInfo(store, r));
        server.route(BIZ + "user/setUserInfo/v3", r -> setUserInfo(store, r));
        server.route(BIZ + "v2/user/setting/notification", r -> setNotification(store, r));
    }

    /** CheckTokenAuthResponse: the user behind the host token, the domains and a one-time code for the chat login. */
    private static RestServer.Reply checkToken(Store store, String token) {
        Store.User user = store.userByToken(token);
        if (user == null) return error("errorCode", 401, "Invalid token");
        JsonObject o = domains(store);
        o.addProperty("phoneNumber", user.number);
        o.addProperty("uuid", user.uuid);
        o.addProperty("fullName", user.name);
        o.addProperty("avatar", user.avatar);
        o.addProperty("birthday", user.birthday);
        o.addProperty("gender_2", user.gender);
        o.addProperty("otp", store.newOtp(user));
        return RestServer.Reply.json(o);
    }

    /** OtpResponse: the code goes to the log in place of an SMS; the reply gives the domains. */
    private static RestServer.Reply genOtp(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("username"));
        if (user == null) return error("errorCode", 404, "Unknown number");
        store.newOtp(user);
        return RestServer.Reply.json(domains(store));
    }

    private static RestServer.Reply setRegId(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("msisdn"));
        if (!signed(user, r, r.field("msisdn") + r.field("regid") + tokenOf(user) + r.field("timestamp"))) {
            return error("errorCode", 401, "Invalid security");
        }
        user.regId = r.field("regid");
        return ok("errorCode");
    }

    /** No caller in the app: the user's own profile as setUserInfo stores it. */
    private static RestServer.Reply getUserInfo(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("msisdn"));
        if (user == null) return error("code", 404, "Unknown number");
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("msisdn", user.number);
        o.addProperty("name", user.name);
        o.addProperty("avatar", user.avatar);
        o.addProperty("birthdayStr", user.birthday);
        o.addProperty("gender", user.gender);
        o.addProperty("status", user.status);
        if (user.info != null) o.add("info", JsonParser.parseString(user.info));
        return RestServer.Reply.json(o);
    }

    /** info = {name, gender, birthdayStr, birthday}; the signature holds a createFriend "0" that is not sent. */
    private static RestServer.Reply setUserInfo(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("msisdn"));
        String info = r.field("info");
        if (!signed(user, r, r.field("msisdn") + info + r.field("platform") + r.field("revision") + "0" + tokenOf(user)
                + r.field("timestamp"))) {
            return error("code", 401, "Invalid security");
        }
        JsonObject o = JsonParser.parseString(info).getAsJsonObject();
        user.info = info;
        if (o.has("name")) user.name = o.get("name").getAsString();
        if (o.has("gender")) user.gender = o.get("gender").getAsInt();
        if (o.has("birthdayStr")) user.birthday = o.get("birthdayStr").getAsString();
        if (o.has("avatar")) user.avatar = o.get("avatar").getAsString();
        return ok("code");
    }

    /** blocklist = [{msisdn, type, status}], status 1 = notifications off; kept as settings "notification.<msisdn>". */
    private static RestServer.Reply setNotification(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("msisdn"));
        String list = r.field("blocklist");
        if (!signed(user, r, r.field("msisdn") + r.field("clientType") + list + r.field("revision")
                + r.field("languageCode") + r.field("countryCode") + r.field("desktop") + tokenOf(user) + r.field("timestamp"))) {
            return error("code", 401, "Invalid security");
        }
        for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            user.settings.put("notification." + item.get("msisdn").getAsString(), item.get("status").getAsString());
        }
        return ok("code");
    }

    /** errorCode 200, ssl 2 (plain) and subscription_package[0] with this machine's chat and REST addresses. */
    private static JsonObject domains(Store store) {
        JsonObject p = new JsonObject();
        p.addProperty("domain_msg", store.chatAddress);
        p.addProperty("domain_file", store.restBase);
        p.addProperty("domain_file_v1", store.restBase);
        p.addProperty("domain_img", store.restBase);
        p.addProperty("domain_img_v1", store.restBase);
        p.addProperty("ssl", 2);
        JsonArray packages = new JsonArray();
        packages.add(p);
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 200);
        o.addProperty("message", "Success");
        o.addProperty("ssl", 2);
        o.add("subscription_package", packages);
        return o;
    }

    /** checkTokenAuth's body: the fields as JSON, which Retrofit's Gson converter sends as one JSON string. */
    private static JsonObject jsonBody(RestServer.Request r) {
        JsonElement e = JsonParser.parseString(r.bodyText());
        if (e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
        return e.getAsJsonObject();
    }

    /** The "security" field holds the user's session token and the MD5 of signed. */
    static boolean signed(Store.User user, RestServer.Request r, String signed) {
        return user != null && ServerCrypto.verify(r.field("security"), user.sessionToken, signed);
    }

    static String tokenOf(Store.User user) {
        return user == null ? null : user.sessionToken;
    }

    static RestServer.Reply ok(String codeName) {
        JsonObject o = new JsonObject();
        o.addProperty(codeName, 200);
        o.addProperty(codeName.equals("code") ? "desc" : "message", "Success");
        return RestServer.Reply.json(o);
    }

    static RestServer.Reply error(String codeName, int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty(codeName, code);
        o.addProperty(codeName.equals("code") ? "desc" : "message", text);
        return RestServer.Reply.json(o);
    }
}
