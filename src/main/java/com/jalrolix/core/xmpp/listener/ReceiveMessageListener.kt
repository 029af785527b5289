package com.jalrolix.core.xmpp.listener

import com.jalrolix.core.xmpp.XMPPManager
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.packet.EventReceivedMessage
import org.jivesoftware.smack.packet.Packet

/**
 * Passes the server's acknowledgements of sent messages on to the Rx bridge, where the message
 * handler marks the message as sent.
 */
class ReceiveMessageListener(private val xmppManager: XMPPManager) : PacketListener {

    override fun processPacket(packet: Packet?) {
        if (packet is EventReceivedMessage) {
            xmppManager.xmppBridgeListenerToRx.receivePacket(packet)
        }
    }
}
