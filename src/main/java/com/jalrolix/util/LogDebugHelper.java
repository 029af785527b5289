package com.jalrolix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Debug trace of the E2E and backup/restore steps: each line goes to the log and, with a time
 * stamp, to log_debug.txt in the app's files dir (started afresh once it passes 1 MB), written on
 * one background thread in call order. getInstance() is null until getInstance(context) ran.
 */
public final class LogDebugHelper {
    private static final String FILE_NAME = "log_debug.txt";
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    @SuppressLint("StaticFieldLeak")
    private static volatile LogDebugHelper instance;

    private final File file;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LogDebugHelper");
        thread.setDaemon(true);
        return thread;
    });

    private LogDebugHelper(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static LogDebugHelper getInstance() {
        return instance;
    }

    public static LogDebugHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LogDebugHelper.class) {
                if (instance == null) instance = new LogDebugHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void logDebugContent(String content) {
        Timber.tag("LogDebugHelper").d(content);
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + content + "\n";
        writer.execute(() -> {
            boolean append = file.length() < MAX_FILE_SIZE;
            try (FileWriter fileWriter = new FileWriter(file, append)) {
                fileWriter.write(line);
            } catch (IOException e) {
                Timber.e(e);
            }
        });
    }

    /** The active network's type name ("WIFI", "MOBILE", ...), or "" when offline. */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    public static String checkTypeConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "";
        return info.getTypeName();
    }
}
