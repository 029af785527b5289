package com.jalrolix.citizens.hanoi;

import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The program's start on this machine (README, "Run"): the servers' replacements over -Ddata, then the app as Android
 * starts it (Application, MainActivity), then the Dart side played from -Dcalls, one call a line: channel, method,
 * JSON arguments. Prints each reply and each call the app makes to Dart. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRun {

    @BeforeClass
    public static void startServers() throws Exception {
        DartSide.startServers(System.getProperty("data", "example/data.json"));
    }

    @Test
    public void play() throws Exception {
        List<String> lines = Files.readAllLines(DartSide.repoPath(System.getProperty("calls", "example/calls.txt")),
                StandardCharsets.UTF_8);
        long wait = Long.parseLong(System.getProperty("wait", "10")) * 1000;
        // A device has an id (the SDK sends it with the push id); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DartSide side = new DartSide(null); // the host's own language, as it starts
        int printed = 0;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            Object arguments = parts.length < 3 ? null : new Gson().fromJson(parts[2], new TypeToken<Object>() {}.getType());
            System.out.println("dart> " + parts[0] + " " + parts[1] + " " + (arguments == null ? "" : arguments));
            DartSide.Reply reply = side.call(parts[0], parts[1], arguments, wait);
            System.out.println(reply.answered ? "reply: " + reply.value : "(no reply in " + wait / 1000 + " s)");
            for (; printed < side.toDart.size(); printed++) System.out.println("to dart: " + side.toDart.get(printed));
        }
        DartSide.waitFor(() -> false, wait); // what the app still does, such as sending the unread count to Dart
        for (; printed < side.toDart.size(); printed++) System.out.println("to dart: " + side.toDart.get(printed));
    }
}
