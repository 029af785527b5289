/*
 * Ties a message id, sender and time to a packet and thread; status and reaction default to -2.
 */
package com.jalrolix.database.entity

data class EventMessage(
    val messageId: String,
    val sender: String,
    val time: Long,
    var packetId: String,
    var threadId: String
) {
    var id: Long = 0
    var status: Int = -2
    var reaction: Int = -2
}
