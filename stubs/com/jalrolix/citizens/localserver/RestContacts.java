// Stand-in for part of the maker's REST server: contact sync and lookup (/ReengBackendBiz/contact/...), the contacts
// service (/backend/ioc/...) and the block lists (/ReengBackendBiz/block/...). Who is a user: the store's users; each
// user's contact list and block lists are kept on the user.
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class RestContacts {
    private static final String BIZ = "/ReengBackendBiz/";
    private static final String IOC = "/backend/ioc/";
    private static final int PAGE = 20;

    private enum Change { NONE, SET, ADD, REMOVE }

    public static void register(RestServer server, Store store) {
        server.route(BIZ + "contact/getContact/v4", r -> contacts(store, r, Change.NONE));
        server.route(BIZ + "contact/setContact/v3", r -> contacts(store, r, Change.SET));
        server.route(BIZ + "contact/addContact/v3", r -> contacts(store, r, Change.ADD));
        server.route(BIZ + "contact/removeContact/v3", r -> contacts(store, r, Change.REMOVE));
        server.route(IOC + "getUserInfo", r -> ioc(store, r, r.field("phoneNumber"), false));
        server.route(IOC + "getContacts", r -> ioc(store, r, r.field("page"), true));
        server.route(IOC + "searchContacts", r -> ioc(store, r, r.field("page") + r.field("type"), true));
        server.route(IOC + "getProfile", r -> ioc(store, r, r.field("contact"), true));
        server.route(BIZ + "block/setBlockChat/v7", r -> setBlock(store, r, true));
        server.route(BIZ + "block/setBlockPush/v6", r -> setBlock(store, r, false));
        server.route(BIZ + "block/getBlockList/v8", r -> getBlockList(store, r));
    }

    /**
     * contacts = [{cmsisdn, cname?}]. The reply, all of it XXTEA under the session token:
     * {code 200, data: {code 200, contacts: [entry...]}}, one entry per number sent.
     */
    private static RestServer.Reply contacts(Store store, RestServer.Request r, Change change) {
        Store.User user = store.user(r.field("msisdn"));
        String list = r.field("contacts");
        if (!RestAuth.signed(user, r, r.field("msisdn") + list + r.field("clientType") + r.field("revision")
                + RestAuth.tokenOf(user) + r.field("timestamp"))) {
            return RestAuth.error("code", 401, "Invalid security");
        }
        List<String> numbers = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
            numbers.add(e.getAsJsonObject().get("cmsisdn").getAsString());
        }
        if (change == Change.SET) user.contacts.clear();
        if (change == Change.SET || change == Change.ADD) user.contacts.addAll(numbers);
        if (change == Change.REMOVE) numbers.forEach(user.contacts::remove);
        JsonArray entries = new JsonArray();
        for (String number : numbers) entries.add(entry(store, number));
        JsonObject data = new JsonObject();
        data.addProperty("code", 200);
        data.add("contacts", entries);
        return encrypted(data, user);
    }

    /**
     * The contacts service: {code 200, desc, data: XXTEA({contacts: [entry...]})}. getUserInfo: the number asked
     * for; getContacts: every other user (the directory), a page of 20 from page 1; searchContacts: the other users
     * whose name or number holds content; getProfile: the contact asked for.
     */
    private static RestServer.Reply ioc(Store store, RestServer.Request r, String signedPart, boolean withLanguage) {
        Store.User user = store.user(r.field("msisdn"));
        String signed = r.field("msisdn") + signedPart
                + (withLanguage ? r.field("clientType") + r.field("revision") + r.field("language") : "")
                + RestAuth.tokenOf(user) + r.field("timestamp");
        if (!RestAuth.signed(user, r, signed)) return RestAuth.error("code", 401, "Invalid security");
        List<String> numbers = new ArrayList<>();
        if (r.path.endsWith("getUserInfo")) {
            numbers.add(r.field("phoneNumber"));
        } else if (r.path.endsWith("getProfile")) {
            if (store.user(r.field("contact")) != null) numbers.add(r.field("contact"));
        } else {
            String content = r.field("content") == null ? null : plain(r.field("content"));
            for (String number : new TreeSet<>(store.users.keySet())) {
                Store.User other = store.user(number);
                if (number.equals(user.number)) continue;
                if (content == null || number.contains(content) || plain(String.valueOf(other.name)).contains(content)) {
                    numbers.add(number);
                }
            }
            int page = Math.max(1, Integer.parseInt(r.field("page")));
            numbers = numbers.subList(Math.min(numbers.size(), (page - 1) * PAGE), Math.min(numbers.size(), page * PAGE));
        }
        JsonArray entries = new JsonArray();
        for (String number : numbers) entries.add(entry(store, number));
        JsonObject data = new JsonObject();
        data.add("contacts", entries);
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("desc", entries.isEmpty() ? "Not found" : "Success");
        o.addProperty("data", ServerCrypto.encrypt(data.toString(), user.sessionToken));
        return RestServer.Reply.json(o);
    }

    /**
     * blocklist = [{name?, msisdn, (type,) status}], status 1 blocks, 0 unblocks, -1 reports the user (the chat's
     * Report; kept as the setting "report.<msisdn>" = the time, the block lists left as they are).
     */
    private static RestServer.Reply setBlock(Store store, RestServer.Request r, boolean chat) {
        Store.User user = store.user(r.field("msisdn"));
        String list = r.field("blocklist");
        if (!RestAuth.signed(user, r, r.field("msisdn") + list + RestAuth.tokenOf(user) + r.field("timestamp"))) {
            return RestAuth.error("code", 401, "Invalid security");
        }
        Set<String> blocked = chat ? user.blockedChat : user.blockedPush;
        for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String number = item.get("msisdn").getAsString();
            int status = item.get("status").getAsInt();
            if (status == -1) user.settings.put("report." + number, String.valueOf(System.currentTimeMillis()));
            else if (status == 1) blocked.add(number);
            else blocked.remove(number);
        }
        return RestAuth.ok("code");
    }

    /** No caller in the app: both lists in the items' form of the set requests. */
    private static RestServer.Reply getBlockList(Store store, RestServer.Request r) {
        Store.User user = store.user(r.field("msisdn"));
        if (user == null) return RestAuth.error("code", 404, "Unknown number");
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        JsonArray chat = new JsonArray();
        for (String number : user.blockedChat) {
            JsonObject item = new JsonObject();
            Store.User other = store.user(number);
            item.addProperty("name", other == null ? null : other.name);
            item.addProperty("msisdn", number);
            item.addProperty("status", 1);
            chat.add(item);
        }
        JsonArray push = new JsonArray();
        for (String number : user.blockedPush) {
            JsonObject item = new JsonObject();
            item.addProperty("msisdn", number);
            item.addProperty("status", 1);
            push.add(item);
        }
        o.add("blocklist", chat);
        o.add("blockpush", push);
        return RestServer.Reply.json(o);
    }

    /**
     * One contact as PhoneNumber.setJsonObject reads it: state 1 for a user of the service, 0 for any other number;
     * a user's name, status, gender, birthdayStr, e2e_prekey and lavatar (a stamp of the avatar, "" without one).
     */
    static JsonObject entry(Store store, String number) {
        JsonObject o = new JsonObject();
        o.addProperty("cmsisdn", number);
        Store.User u = store.user(number);
        o.addProperty("state", u == null ? 0 : 1);
        if (u != null) {
            o.addProperty("name", u.name);
            o.addProperty("status", u.status);
            o.addProperty("gender", u.gender);
            o.addProperty("birthdayStr", u.birthday);
            o.addProperty("lavatar", u.avatar == null || u.avatar.isEmpty() ? "" : Integer.toHexString(u.avatar.hashCode()));
            if (u.preKey != null) o.addProperty("e2e_prekey", u.preKey);
        }
        return o;
    }

    /** The whole reply as EncryptData.decryptResponse reads it: {code 200, data: Base64(XXTEA(json))}. */
    private static RestServer.Reply encrypted(JsonObject data, Store.User user) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("data", ServerCrypto.encrypt(data.toString(), user.sessionToken));
        return RestServer.Reply.json(o);
    }

    /** Lower case without diacritics, for the search. */
    private static String plain(String text) {
        String d = Normalizer.normalize(text.toLowerCase(Locale.ROOT).replace('\u0111', 'd'), Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}", "");
    }
}
