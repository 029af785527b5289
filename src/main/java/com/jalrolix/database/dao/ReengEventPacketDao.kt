package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.EventPacket

/**
 * Event packets (delivered, seen, react) kept until the server has them, so they can be resent.
 */
@Dao
abstract class ReengEventPacketDao : BaseDao<EventPacket> {
    @Query("DELETE FROM EventPacket")
    abstract fun deleteAllEvent()

    @Query("SELECT * FROM EventPacket")
    abstract fun getAllEvent(): List<EventPacket>

    @Query("SELECT * FROM EventPacket WHERE packetId=:packId")
    abstract fun getEventPacketBy(packId: String?): EventPacket?
}
