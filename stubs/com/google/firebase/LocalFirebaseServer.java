// Part of Firebase's stand-ins, no Firebase class: Google's servers can't be reached here, so when the setting
// mocha.server (the servers' replacements on this machine, see the README) is set, Remote Config and Cloud Messaging
// ask the REST server's replacement there (RestFirebase); unset, they have no server to ask.
package com.google.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalFirebaseServer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase");
        t.setDaemon(true);
        return t;
    });

    private LocalFirebaseServer() {
    }

    /** The replacement's scheme and host, or null when the setting is unset. */
    public static String base() {
        return System.getProperty("mocha.server");
    }

    /** Runs the request off the caller's thread, one at a time; the task completes with its result or its error. */
    public static <T> Task<T> call(Callable<T> request) {
        return Tasks.call(EXECUTOR, request);
    }

    /** POSTs the form to path on the replacement and returns its JSON reply; an HTTP error is an IOException. */
    public static JSONObject post(String path, String form, int timeoutMs) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }
}
