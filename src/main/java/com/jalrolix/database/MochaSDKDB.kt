/*
 * Defines the app's Room database as a process-wide singleton that lists eleven entity tables and
 * exposes one DAO per table. Callers obtain the database through getInstance. That method builds
 * the database lazily under a lock, registering the schema migrations from SDKMigration with a
 * destructive fallback. The two helper methods group several DAO calls into one transaction so
 * that related tables change together.
 */
package com.jalrolix.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalrolix.database.dao.ContactDao
import com.jalrolix.database.dao.ConversationDao
import com.jalrolix.database.dao.MessageDao
import com.jalrolix.database.dao.PhoneNumberDao
import com.jalrolix.database.dao.ReactionMessageDao
import com.jalrolix.database.dao.ReengEventPacketDao
import com.jalrolix.database.dao.SearchHistoryDao
import com.jalrolix.database.dao.StickerCollectionDao
import com.jalrolix.database.dao.StickerDao
import com.jalrolix.database.dao.SurveyDao
import com.jalrolix.database.dao.UploadFileMessageDao
import com.jalrolix.database.entity.*

@Database(
    entities = [Contact::class, PhoneNumber::class, Message::class, Conversation::class, EventPacket::class,
        UploadFileMessage::class, SearchHistory::class, ReactionMessage::class,
        StickerCollection::class, Sticker::class, Survey::class],
    version = MochaSDKDB.DB_VERSION
)
abstract class MochaSDKDB : RoomDatabase() {

    // Runs all eleven deletes inside runInTransaction, so if any DAO call throws, the whole
    // transaction rolls back and no table is left half-cleared.
    fun clearDB() {
        runInTransaction {
            run {
                conversationDao().deleteAll()
                messageDao().deleteAll()
                reengEventPacketDao().deleteAllEvent()
                uploadFileMessageDao().deleteAll()
                phoneNumberDao().deleteAll()
                contactDao().deleteAll()
                searchHistoryDao().deleteAll()
                reactionMessageDao().deleteAllReaction()
                stickerDao().deleteAll()
                stickerCollectionDao().deleteAll()
                surveyDao().deleteAll()
            }
        }
    }

    // Sets the unread count to 0 on the given conversations and readState to 1 on their messages
    // in a single transaction, so the conversation counters and message states cannot disagree; an
    // empty list changes nothing.
    fun saveMarkAsReadConversation(list: List<Long>) {
        runInTransaction {
            run {
                conversationDao().updateListUnread(ids = list, unread = 0)
                messageDao().updateReadStateByConversationIds(conversationIds = list, readState = 1)
            }
        }
    }

    abstract fun contactDao(): ContactDao
    abstract fun phoneNumberDao(): PhoneNumberDao
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun reengEventPacketDao(): ReengEventPacketDao
    abstract fun uploadFileMessageDao(): UploadFileMessageDao
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun reactionMessageDao(): ReactionMessageDao
    abstract fun stickerDao(): StickerDao
    abstract fun stickerCollectionDao(): StickerCollectionDao
    abstract fun surveyDao(): SurveyDao

    companion object {
        const val DB_NAME = "mocha_sdk_db"
        /**
         * Migrations are registered only up to version 5. Opening a version 5 file as version 6
         * has no migration path, so fallbackToDestructiveMigration makes Room recreate the tables
         * and discard existing rows.
         */
        const val DB_VERSION = 6
        /**
         * Volatile makes a write by one thread visible to the unlocked null check that other
         * threads perform in getInstance.
         */
        @Volatile
        private var INSTANCE: MochaSDKDB? = null

        /**
         * Uses double-checked locking. The outer check skips the lock once the instance exists.
         * The inner check stops a second thread that was waiting on the lock from building another
         * database.
         */
        fun getInstance(context: Context): MochaSDKDB {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = createDatabase(context)
                    }
                }
            }
            // Not null here, because the block above assigns INSTANCE whenever it was null.
            return INSTANCE!!
        }

        /**
         * Builds a new Room instance on every call; use getInstance to share one.
         */
        fun createDatabase(context: Context): MochaSDKDB {
            return Room.databaseBuilder(context, MochaSDKDB::class.java, DB_NAME)
                .fallbackToDestructiveMigration()
                .addCallback(object : Callback() {
                    // Adds no setup of its own and only delegates to the base callback.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }
                }).addMigrations(
                    SDKMigration.MIGRATION_1_2, SDKMigration.MIGRATION_2_3, SDKMigration.MIGRATION_3_4, SDKMigration.MIGRATION_4_5
                ).build()
        }
    }

}
