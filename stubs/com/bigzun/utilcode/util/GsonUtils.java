// Stand-in for com.bigzun.utilcode.util.GsonUtils (the maker's utility library, not served by any
// registry): JSON text of an object through Gson.
package com.bigzun.utilcode.util;

import com.google.gson.Gson;

public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
