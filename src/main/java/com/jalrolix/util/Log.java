package com.jalrolix.util;

import timber.log.Timber;

/**
 * The SDK's log calls. They go through Timber, so they print only when MochaSDK.setEnableLog(true)
 * planted a tree. A null tag (the canonical name of an anonymous class) logs untagged.
 */
public final class Log {
    private Log() {
    }

    private static Timber.Tree tree(String tag) {
        return tag == null ? Timber.Forest : Timber.tag(tag);
    }

    public static void d(String tag, String msg) {
        tree(tag).d(msg);
    }

    public static void i(String tag, String msg) {
        tree(tag).i(msg);
    }

    public static void e(String tag, String msg) {
        tree(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        tree(tag).e(throwable, msg);
    }
}
