/*
 * Logs Smack connection lifecycle callbacks. When the connection closes, normally or on error, it
 * asks XMPPManager to disconnect with the flag true; reconnection callbacks only log and trigger
 * nothing.
 */
package com.jalrolix.core.xmpp.listener

import com.jalrolix.core.xmpp.XMPPManager
import org.jivesoftware.smack.ConnectionListener
import timber.log.Timber

class XMPPConnectionListener(private val xmppManager: XMPPManager) : ConnectionListener {

    //connect fail
    override fun connectionClosedOnError(e: Exception?) {
        Timber.e("XMPP connectionClosedOnError $e")
        // Error and normal closure are handled identically here.
        xmppManager.manualDisconnect(true)
    }

    // disconnect
    override fun connectionClosed() {
        Timber.d("XMPP connectionClosed")
        xmppManager.manualDisconnect(true)
    }

    override fun reconnectionSuccessful() {
        Timber.d("XMPP reconnectionSuccessful")
    }

    override fun reconnectingIn(seconds: Int) {
        Timber.d("XMPP reconnectingIn $seconds")
    }

    override fun reconnectionFailed(e: Exception?) {
        Timber.e("XMPP reconnectionFailed $e")
    }

    override fun connectionClosedCompleted() {
        Timber.d("XMPP connectionClosedCompleted")
    }
}
