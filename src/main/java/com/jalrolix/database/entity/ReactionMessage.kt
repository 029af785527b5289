package com.jalrolix.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The reactions on one message: reactionInfo is JSON mapping each sender to per-icon counts,
 * e.g. {"0901":{"3":2}}. At most one row per packetId.
 */
@Entity(
    tableName = "reaction_message",
    indices = [Index(value = ["packet_id"], name = "index_packetId_reaction", unique = true),
        Index(value = ["id"], name = "index_id_reaction", unique = true)]
)
class ReactionMessage {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    @ColumnInfo(name = "packet_id")
    var packetId: String? = null

    @ColumnInfo(name = "reaction_info")
    var reactionInfo: String? = null
}
