package com.jalrolix.core.xmpp.listener

import com.jalrolix.core.xmpp.XMPPManager
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.sasl.NonSASLAuthInfo

/**
 * Keeps the token and uuid the server hands out when a login succeeds; the token is used for the
 * next connect.
 */
class SuccessNonSASLListener(private val xmppManager: XMPPManager) : PacketListener {

    override fun processPacket(packet: Packet?) {
        if (packet is NonSASLAuthInfo) {
            xmppManager.updateToken(packet.token, packet.uuid)
        }
    }
}
