/*
 * Queries reaction rows by packet_id alongside the shared BaseDao writes.
 */
package com.jalrolix.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalrolix.database.entity.ReactionMessage

@Dao
abstract class ReactionMessageDao : BaseDao<ReactionMessage> {
    @Query("DELETE FROM REACTION_MESSAGE")
    abstract fun deleteAllReaction()

    @Query("DELETE FROM REACTION_MESSAGE WHERE packet_id = :packId")
    abstract fun deleteReactionEvent(packId: String?)

    /**
     * Clears the reactions of messages that MESSAGE lists under this conversation; SQLite ignores
     * case in table names, so this is the same table.
     */
    @Query("DELETE FROM reaction_message WHERE packet_id IN (SELECT packet_id FROM MESSAGE WHERE conversationId = :conversationId)")
    abstract fun deleteMessageHistory(conversationId: Int)

    @Query("SELECT * FROM REACTION_MESSAGE WHERE packet_id=:packId")
    abstract fun getReactionOfMessage(packId: String?): ReactionMessage?
}
