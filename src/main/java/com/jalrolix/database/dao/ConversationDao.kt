package com.jalrolix.database.dao

import android.database.Cursor

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

import com.jalrolix.database.entity.Conversation

@Dao
abstract class ConversationDao : BaseDao<Conversation> {
    companion object {
        /**
         * Page size for getConversations. OFFSET binds page directly, so callers pass rows to skip
         * (page 3 is 40), not a page index.
         */
        const val CONVERSATION_LIMIT_PAGE = 20
    }

    @Query("SELECT * FROM Conversation WHERE id=:id")
    abstract fun getConversation(id: Long): Conversation?

    @Query("SELECT * FROM Conversation WHERE conversation_key=:conversationKey LIMIT 1")
    abstract fun getConversation(conversationKey: String): Conversation?

    @Query("SELECT * FROM Conversation WHERE  display_time NOT LIKE `remote_name` AND allowReply > 0 ORDER BY pin_time DESC, displayTime DESC  LIMIT $CONVERSATION_LIMIT_PAGE OFFSET:page ")
    abstract fun getConversations(page: Int): Cursor

    /**
     * Every conversation, most recently updated first, as a raw Cursor that the caller must close.
     */
    @Query("SELECT * FROM Conversation ORDER BY last_update_time DESC")
    abstract fun getConversationBackup(): Cursor

    @Transaction
    @Query("DELETE FROM Conversation WHERE id IN (:ids)")
    abstract fun deleteConversations(ids: List<Long>)

    @Transaction
    @Query("DELETE FROM Conversation")
    abstract fun deleteAll()

    @Transaction
    @Query("UPDATE Conversation SET read_message = 1")
    abstract fun setReadAll()

    /**
     * Adds read_message across all conversations.
     */
    @Query("SELECT sum(read_message) from Conversation")
    abstract fun getTotalUnreadMessage(): Int

    @Transaction
    @Query("UPDATE Conversation SET read_message = :unread WHERE id in (:ids)")
    abstract fun updateListUnread(unread: Int, ids: List<Long>)

    @Transaction
    @Query("UPDATE Conversation SET read_message = :unread WHERE id = :conversationId")
    abstract fun updateUnreadConversation(unread: Int, conversationId: Long)
}
