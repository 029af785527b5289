// Stand-in for com.bigzun.utilcode.util.LanguageUtils (the maker's utility library, not served by
// any registry): applies a locale to the process and the application's resources.
package com.bigzun.utilcode.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LanguageUtils {
    private LanguageUtils() {
    }

    /**
     * isRelaunchApp asks the real library to restart the app; this stand-in only updates the
     * configuration, which is what the callers (with false) rely on.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(Locale locale, boolean isRelaunchApp) {
        Locale.setDefault(locale);
        Resources resources = Utils.getApp().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
