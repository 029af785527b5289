// Stand-in for part of the maker's REST server (placeholder, to be filled).
package com.jalrolix.citizens.localserver;

public class RestContacts {
    public static void register(RestServer server, Store store) {
    }
}
