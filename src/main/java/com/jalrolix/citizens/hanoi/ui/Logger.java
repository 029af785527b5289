/*
 * Plants Timber's debug tree, so later Timber log calls produce output.
 */
package com.jalrolix.citizens.hanoi.ui;

import timber.log.Timber;

public class Logger {

    public static void init() {
        Timber.plant(new Timber.DebugTree());
    }
}
