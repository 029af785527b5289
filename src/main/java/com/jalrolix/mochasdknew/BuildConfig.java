package com.jalrolix.mochasdknew;

/**
 * The SDK's build flags, as Android's build would generate them. Calls out, the language switch and
 * the plain-text XMPP connection (TLS stays available through the server's ssl setting) are all on offer.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_CALL_OUT = true;
    public static final boolean ENABLE_MULTI_LANGUAGE = true;
    public static final boolean ENABLE_TLS = false;
}
