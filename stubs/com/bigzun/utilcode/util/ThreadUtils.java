// Stand-in for com.bigzun.utilcode.util.ThreadUtils (the maker's utility library, not served by any
// registry): runs work on the main thread after a delay, and cancels it.
package com.bigzun.utilcode.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void removeCallback(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }
}
