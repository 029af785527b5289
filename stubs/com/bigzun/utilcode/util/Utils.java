// Stand-in for com.bigzun.utilcode.util.Utils (the maker's utility library, not served by any
// registry): keeps the Application given at start-up for the other utilities.
package com.bigzun.utilcode.util;

import android.app.Application;

public final class Utils {
    private static Application sApp;

    private Utils() {
    }

    public static void init(Application app) {
        if (app != null) {
            sApp = app;
        }
    }

    public static Application getApp() {
        if (sApp == null) {
            throw new IllegalStateException("Utils.init(application) was not called");
        }
        return sApp;
    }
}
