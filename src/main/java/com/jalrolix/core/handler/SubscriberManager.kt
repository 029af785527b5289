/*
 * A single process-wide instance turns a phone number into an XMPP subscribe presence addressed to
 * number@host, then hands it to the XMPP manager without waiting for a reply.
 */
package com.jalrolix.core.handler

import android.annotation.SuppressLint
import android.content.Context
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.mochasdknew.common.MochaSDKManager
import org.jivesoftware.smack.packet.Presence

/**
 * Asks the chat server for the presence (online, last seen) of a number, so an open 1-1 chat
 * shows it.
 */
class SubscriberManager private constructor(private val context: Context) {

    fun subscribePhoneNumber(phoneNumber: PhoneNumber) {
        val number = phoneNumber.jidNumber
        // A null or empty jidNumber returns before any packet is built, so nothing is sent.
        if (number.isNullOrEmpty()) return
        val presence = Presence(Presence.Type.subscribe)
        presence.to = number + "@" + MochaSDKManager.getInstance().host
        XMPPManager.getInstance(context).sendPacketNoWaitResponse(presence)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SubscriberManager? = null

        fun getInstance(context: Context): SubscriberManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from both
                // constructing an instance. The instance keeps context.applicationContext rather
                // than the context passed in.
                instance ?: SubscriberManager(context.applicationContext).also { instance = it }
            }
    }
}
