/*
 * Builds delivery-confirmation event packets and sends them over an optional XMPP connection
 * without waiting for a reply. sendConfirmDeliveryMessage reduces the recipient to its local part,
 * fills a ReengEventPacket according to status, assigns an ID from the helper, then passes it to
 * sendPacketNoWaitResponse.
 */
package com.jalrolix.core.xmpp

import com.jalrolix.core.handler.ConfigHandler
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket

class SendPacketXMPP(
        private var xmppConnection: XMPPConnection?,
        private val genPacketIDHelper: GenPacketIDHelper,
        private val myNumber: String,
        private val configHandler: ConfigHandler
) {

    fun sendConfirmDeliveryMessage(packId: String, to: String, member: String,
                                   status: Int) {
        var sender = to;
        // Keeps only the text before the first "@", so "12345@host" becomes "12345"; a value
        // without "@" is used unchanged.
        if (to.contains("@")) {
            sender = to.split("@")[0]
        }
        val packetMsg = ReengEventPacket()
        packetMsg.subType = ReengMessagePacket.SubType.no_route
        packetMsg.eventType = ReengEventPacket.EventType.delivered
        packetMsg.addToListIdOfEvent(packId)
        if (status == 0) {
            // A confirmation addressed to the local user's own number is marked noStore; any other
            // recipient gets chat type.
            if (myNumber == sender) {
                packetMsg.noStore = true
                packetMsg.subType = ReengMessagePacket.SubType.no_route
            } else {
                packetMsg.type = ReengMessagePacket.Type.chat
            }
            packetMsg.to = sender + XMPPManager.xmppResource
            packetMsg.fromOpr = configHandler.operator
        } else {
            packetMsg.type = ReengMessagePacket.Type.event
            packetMsg.to = sender + XMPPManager.xmppResource
            packetMsg.noStore = true
        }
        // The ID is generated only after the branches, so it reflects the final type and subtype.
        packetMsg.packetID = genPacketIDHelper.genPacketId(packetMsg.type.toString(), packetMsg.subType.toString())
        sendPacketNoWaitResponse(packetMsg)
    }

    fun sendPacketNoWaitResponse(packet: Packet?) {
        // With a null connection, the packet is dropped and nothing is raised.
        xmppConnection?.sendPacket(packet)
    }
}
