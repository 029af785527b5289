// Stand-in for Firebase's servers (Remote Config's fetch, Cloud Messaging's registration), which can't be reached
// here: the Firebase stand-ins (LocalFirebaseServer) ask these routes when the setting mocha.server is set.
package com.jalrolix.citizens.localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrolix.citizens.localserver.RestServer.Reply;

public class RestFirebase {

    public static void register(RestServer server, Store store) {
        // Remote Config: the data file's "remoteConfig" object, key by key (none when it has none).
        server.route("/firebase/remoteconfig/fetch", req -> {
            JsonElement config = store.data.get("remoteConfig");
            return Reply.json(config != null && config.isJsonObject() ? config : new JsonObject());
        });
        // Cloud Messaging: one registration token per install (the installation id it sends), the same each time.
        server.route("/firebase/messaging/token", req -> {
            String installation = req.field("installation");
            if (installation == null || installation.isEmpty()) return Reply.status(400);
            JsonObject o = new JsonObject();
            o.addProperty("token", store.pushTokens.computeIfAbsent(installation, k -> Store.randomToken()));
            return Reply.json(o);
        });
    }
}
