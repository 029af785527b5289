// Stand-in for Firebase Remote Config (not served by the registry, and its server can't be reached here): it keeps
// the settings and the activated values. With the setting mocha.server set, a fetch gets the values of the data file's
// "remoteConfig" from the REST server's replacement (LocalFirebaseServer) and activates them; unset, it reaches no
// server and activates nothing new. No realtime update ever arrives.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.LocalFirebaseServer;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, FirebaseRemoteConfigValue> activated = new HashMap<>();
    private final List<ConfigUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Completes with true when the server gave values (now activated), else false; fails when it gave no answer. */
    public Task<Boolean> fetchAndActivate() {
        if (LocalFirebaseServer.base() == null) return Tasks.forResult(false);
        int timeoutMs = (int) settings.getFetchTimeoutInSeconds() * 1000;
        return LocalFirebaseServer.call(() -> {
            JSONObject fetched = LocalFirebaseServer.post("/firebase/remoteconfig/fetch", "", timeoutMs);
            Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
            for (Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = fetched.getString(key);
                values.put(key, () -> value);
            }
            synchronized (this) {
                activated.putAll(values);
            }
            return !values.isEmpty();
        });
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        return Collections.unmodifiableMap(new HashMap<>(activated));
    }

    public synchronized String getString(String key) {
        FirebaseRemoteConfigValue value = activated.get(key);
        return value == null ? "" : value.asString();
    }

    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.add(listener);
    }
}
