// Stand-in for Firebase Cloud Messaging: the push service's server can't be reached here. With the setting
// mocha.server set, a token request gets the registration token that the REST server's replacement issues for this
// install (LocalFirebaseServer); unset, it fails the way it does on a device without the service (SERVICE_NOT_AVAILABLE).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.LocalFirebaseServer;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        if (LocalFirebaseServer.base() == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        Context context = FirebaseApp.getInstance().getApplicationContext();
        return LocalFirebaseServer.call(() -> LocalFirebaseServer.post("/firebase/messaging/token",
                "installation=" + installationId(context), 30_000).getString("token"));
    }

    /** This install's id: made on the first token request and kept in the app's preferences. */
    private static String installationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("firebase_installation", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
