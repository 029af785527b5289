// Stand-in for the chat library's org.jivesoftware.smack.ConnectionListener (the maker's Smack 3 fork, with connectionClosedCompleted).
package org.jivesoftware.smack;

public interface ConnectionListener {

    /** The connection was closed normally (disconnect). */
    void connectionClosed();

    /** The connection was closed because of an error. */
    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);

    /** The close has finished: the transport is shut and every listener has been told. */
    void connectionClosedCompleted();
}
