/*
 * Room queries for the message table: they look messages up by packet_id, conversation_id,
 * conversation_name, type, file_type or content text, and they update read_status. The methods
 * that return Flow emit again whenever Room sees the table change. All other methods run on the
 * calling thread, and the two methods that return a Cursor hand the caller an open Cursor to
 * close.
 */
package com.jalrolix.database.dao

import android.database.Cursor

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

import com.jalrolix.database.entity.Message

import kotlinx.coroutines.flow.Flow

@Dao
abstract class MessageDao : BaseDao<Message> {

    companion object {
        /**
         * This value is inlined at compile time into getCallMessage, getImageMessageDesc and
         * getAllMediaMessage only; the other paged queries write 20 literally, so changing this
         * value leaves them as they are.
         */
        const val MESSAGE_LIMIT_PAGE = 20
    }

    /**
     * Returns at most 100 rows, with no ORDER BY, so which rows come back is not fixed when more
     * than 100 match; an empty id list gives an empty result.
     */
    @Query("SELECT * FROM message WHERE packet_id in (:packetIds) LIMIT 100")
    abstract fun getListMessage(packetIds: List<String>): Flow<List<Message>>

    @Query("DELETE FROM message WHERE conversation_name=:conversationKey")
    abstract fun deleteAllMessageConversation(conversationKey: Int)

    @Query("DELETE FROM message WHERE conversation_name IN(:conversationKeys)")
    abstract fun deleteByConversationKey(conversationKeys: List<String>)

    @Query("SELECT * FROM message WHERE conversation_name=:conversationKey ORDER BY time_send")
    abstract fun getMessageBackup(conversationKey: String): List<Message>

    /**
     * Ascending order with LIMIT 500 keeps the 500 oldest messages, not the newest.
     */
    @Query("SELECT * FROM message ORDER BY time_send LIMIT 500")
    abstract fun getAllMessage(): Flow<List<Message>>

    @Transaction
    @Query("DELETE FROM message")
    abstract fun deleteAll()

    @Query("DELETE FROM message WHERE packet_id = :packetId and conversation_id = :conversationId")
    abstract fun removeMessageLastSurvey(packetId: String, conversationId: Long)

    @Query("select * from message where packet_id=:packetId limit 1")
    abstract fun getMessageByPacketId(packetId: String): Message?

    @Query("select * from message where conversation_name=:conversationKey order by time_send desc")
    abstract fun getMessageByConversation(conversationKey: String): List<Message>

    /**
     * Sets read_status and time_stamp in one statement, whereas updateReadStateByPackIds changes
     * read_status only.
     */
    @Transaction
    @Query("UPDATE message SET read_status=:readState, time_stamp=:time WHERE packet_id IN(:packetIds)")
    abstract fun updateStatusByPackIds(readState: Int, packetIds: List<String>, time: Long)

    @Transaction
    @Query("UPDATE message SET read_status=:readState WHERE packet_id IN(:packetIds)")
    abstract fun updateReadStateByPackIds(readState: Int, packetIds: List<String>)

    @Transaction
    @Query("UPDATE message SET read_status=:readState WHERE id IN(:ids)")
    abstract fun updateReadStateByIds(readState: Int, ids: List<Long>)

    @Transaction
    @Query("UPDATE message SET read_status=:readState WHERE conversation_id IN(:conversationIds)")
    abstract fun updateReadStateByConversationIds(readState: Int, conversationIds: List<Long>)

    /**
     * Returns rows with read_status 4, 5 or 10, at most 500 of them and in no fixed order.
     */
    @Query("SELECT * FROM message where (read_status=4 or read_status=5 or read_status=10) LIMIT 500")
    abstract fun getAllMessageNeedResend(): List<Message>

    /**
     * The search text becomes %content%, so any % or _ inside it still acts as a wildcard, and
     * SQLite LIKE ignores ASCII case: "Hi" also finds "hi there".
     */
    @Query("SELECT * FROM message where conversation_id=:conversationId AND content LIKE  '%' || :content || '%' limit 500")
    abstract fun getMessageLikeContent(conversationId: Long, content: String): List<Message>

    /**
     * page is a row OFFSET, not a page number: page 40 skips the 40 newest rows of that type and
     * returns the next 20.
     */
    @Query("SELECT * FROM message where type=:type order by time_send desc limit 20 offset :page")
    abstract fun getListMessageByType(type: Int, page: Int): List<Message>

    @Query("SELECT * FROM message where type=:type and content LIKE '%https://%' order by time_send desc limit 20 offset :page")
    abstract fun getListMessageTypeLink(type: Int, page: Int): List<Message>

    /**
     * Takes ids up to and including messageId, oldest first, cut to limit rows;
     * getPreviousRelateMessage takes ids from messageId upward, newest first, so both results
     * contain the anchor message.
     */
    @Query("SELECT * FROM message where conversation_id=:conversationId and id<=:messageId order by time_send asc limit :limit")
    abstract fun getNextRelateMessage(conversationId: Long, messageId: Long, limit: Int): List<Message>

    @Query("SELECT * FROM message where conversation_id=:conversationId and id>=:messageId order by time_send desc limit :limit")
    abstract fun getPreviousRelateMessage(conversationId: Long, messageId: Long, limit: Int): List<Message>

    @Query("SELECT * FROM message where conversation_id=:conversationId and file_type<>-1 ORDER BY time_send ASC limit :limit offset:page")
    abstract fun getMessageInConversation(conversationId: Long, page: Int, limit: Int): List<Message>

    /**
     * Matching "http" also catches https links; the result is at most 20 rows in an open Cursor.
     */
    @Query("SELECT * FROM message where conversation_id=:conversationId and content LIKE '%http%' ORDER BY time_send DESC LIMIT $MESSAGE_LIMIT_PAGE")
    abstract fun getCallMessage(conversationId: Long): Cursor

    @Query("SELECT * FROM message where conversation_id=:conversationId and type = 0 ORDER BY time_send DESC LIMIT ${MESSAGE_LIMIT_PAGE} OFFSET :page")
    abstract fun getImageMessageDesc(conversationId: Long, page: Int = 0): List<Message>

    @Query("UPDATE message SET type =:type where packet_id=:packetID")
    abstract fun updateType(packetID: String, type: Int)

    @Query("SELECT * FROM message where conversation_id=:conversationId and type = 0 ORDER BY time_send DESC LIMIT ${MESSAGE_LIMIT_PAGE} OFFSET :page")
    abstract fun getAllMediaMessage(conversationId: Long, page: Int = 0): List<Message>

    /**
     * There is no ORDER BY, so row order is not fixed; limit defaults to 5000.
     */
    @Query("SELECT * FROM message where file_type = :type and conversation_id = :conversationId limit :limit ")
    abstract fun getMessageFile(conversationId: Long, type: Int, limit: Int = 5000): Cursor

    @Query("SELECT * FROM message where file_type IN (:types) ORDER BY file_type ASC LIMIT 20 OFFSET :page")
    abstract fun getListMessageByTypes(types: IntArray, page: Int): List<Message>

    @Transaction
    @Query("UPDATE message SET read_status=1")
    abstract fun setReadAll()

    /**
     * Counts rows whose read_status is not 1; rows with a NULL read_status are skipped too,
     * because NULL != 1 is not true in SQL.
     */
    @Query("SELECT COUNT(id) from message WHERE read_status != 1")
    abstract fun getTotalMessages(): Long
}
