/*
 * Stores the fields of a ReengEventPacket as strings and primitives and converts in both
 * directions. convertToReengEventPacket builds a fresh packet from the stored fields. The
 * secondary constructor copies them back out of a packet and turns the type, event type and
 * subtype into their toString forms.
 */
package com.jalrolix.database.entity

import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket

class EventPacket(
    val packetId: String, val to: String, val type: String,
    val fromOpr: String?
) {
    var eventType: String? = null
    var listPacketIdMessage: List<String>? = null
    var usingDesktop: Int = 0
    var noStore: Boolean = false
    var subType: String? = null
    var seenState: Int = 0

    fun convertToReengEventPacket(): ReengEventPacket {
        val reengEventPacket = ReengEventPacket()
        reengEventPacket.setEventType(ReengEventPacket.EventType.fromString(eventType))
        // A null list adds no ids; otherwise each id is appended in list order.
        listPacketIdMessage?.apply {
            for (item in this) {
                reengEventPacket.addToListIdOfEvent(item)
            }
        }
        // Enum valueOf throws IllegalArgumentException unless type exactly matches a Type constant
        // name.
        reengEventPacket.type = ReengMessagePacket.Type.valueOf(type)
        reengEventPacket.to = to
        reengEventPacket.fromOpr = fromOpr
        reengEventPacket.usingDesktop = usingDesktop
        reengEventPacket.packetID = packetId
        reengEventPacket.isNoStore = noStore
        reengEventPacket.setSubType(ReengMessagePacket.SubType.fromString(subType))
        reengEventPacket.seenState = seenState
        return reengEventPacket
    }

    /**
     * Rebuilds the entity from a packet, including its eventType.
     */
    constructor(reengEventPacket: ReengEventPacket) : this(
        reengEventPacket.packetID,
        reengEventPacket.to,
        reengEventPacket.type.toString(),
        reengEventPacket.fromOpr
    ) {
        // The safe call leaves eventType null when the packet carries no event type.
        this.eventType = reengEventPacket.eventType?.toString()
        this.listPacketIdMessage = reengEventPacket.listIdOfEvent
        this.usingDesktop = reengEventPacket.usingDesktop
        this.noStore = reengEventPacket.isNoStore
        this.subType = reengEventPacket.subType.toString()
        this.seenState = reengEventPacket.seenState
    }
}
