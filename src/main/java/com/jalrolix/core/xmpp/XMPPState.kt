/*
 * Holds a connection state and an optional error; the factories give CONNECTING and CONNECTED with
 * no error, and require a reason for DISCONNECT.
 */
package com.jalrolix.core.xmpp

class XMPPState(val state: State) {
    /**
     * Stays null unless the two-argument constructor or a caller sets it.
     */
    var error: XMPPError? = null

    constructor(state: State, error: XMPPError?) : this(state) {
        this.error = error
    }

    enum class State {
        CONNECTING,
        CONNECTED,
        DISCONNECT
    }

    enum class XMPPError {
        UNKNOWN,
        NO_INTERNET
    }

    companion object {
        fun connecting(): XMPPState {
            return XMPPState(State.CONNECTING, null)
        }

        fun connected(): XMPPState {
            return XMPPState(State.CONNECTED, null)
        }

        fun disconnect(e: XMPPError): XMPPState {
            return XMPPState(State.DISCONNECT, e)
        }
    }
}
