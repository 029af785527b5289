// Stand-in for the maker's chat server (placeholder, to be filled).
package com.jalrolix.citizens.localserver;

public class ChatServer {
    private final Store store;

    public ChatServer(Store store) {
        this.store = store;
    }

    public void start() {
    }

    public void stop() {
    }
}
