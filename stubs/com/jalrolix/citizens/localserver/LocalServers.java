// Stand-in for the maker's servers on this machine: starts the REST server's and the chat server's replacements on
// 127.0.0.1 over one store made from a data file, and prints their addresses.
package com.jalrolix.citizens.localserver;

import java.io.IOException;
import java.nio.file.Path;

public class LocalServers {

    /** The system property that points the app's fixed hosts at the REST server (UrlConfigHelper.localUrl). */
    public static final String SETTING = "mocha.server";

    public final Store store;
    public final RestServer rest;
    public final ChatServer chat;

    private LocalServers(Store store) throws IOException {
        this.store = store;
        rest = new RestServer(store);
        RestAuth.register(rest, store);
        RestContacts.register(rest, store);
        RestGroups.register(rest, store);
        RestFiles.register(rest, store);
        RestMisc.register(rest, store);
        RestFirebase.register(rest, store);
        chat = new ChatServer(store);
        // Recalls and poll changes reach the peers from the server's side.
        RestMisc.setDelivery(store, (number, packet) -> chat.deliver(number, packet, true));
        // Joins by the invite link reach the group's members as the chat server's notices.
        RestGroups.setNotices(store, chat::groupNotice);
        rest.start();
        chat.start();
        System.out.println("[localserver] REST on " + store.restBase + ", chat on " + store.chatAddress);
    }

    /** Starts both servers over the data file and sets the setting so that the app calls them. */
    public static LocalServers start(Path dataFile) throws IOException {
        LocalServers servers = new LocalServers(Store.load(dataFile));
        System.setProperty(SETTING, servers.store.restBase);
        return servers;
    }

    public void stop() {
        rest.stop();
        chat.stop();
        RestMisc.setDelivery(store, null);
        RestGroups.setNotices(store, null);
        System.clearProperty(SETTING);
    }
}
