/*
 * Holds the schema steps Room runs when it upgrades an existing database file from one version to
 * the next. For a multi-step upgrade, Room chains them in order; for example, going from 2 to 5
 * runs 2→3, then 3→4, then 4→5. Each step issues raw SQL and does not check its own result.
 */
package com.jalrolix.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object SDKMigration {
    /**
     * Adds a JSON text column and a downloaded flag that defaults to 0 to StickerCollection. Also
     * adds the group permissions text column to Conversation and creates the reaction_message
     * table, keyed uniquely by packet_id.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE StickerCollection ADD COLUMN 'dataJson' TEXT DEFAULT null")
            database.execSQL("ALTER TABLE StickerCollection ADD COLUMN 'downloaded' INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE Conversation ADD COLUMN 'permissionsGroup' TEXT  DEFAULT ''")
            database.execSQL("CREATE TABLE IF NOT EXISTS 'reaction_message' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'packet_id' TEXT DEFAULT null, 'reaction_info' TEXT DEFAULT null)")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_packetId_reaction' ON 'reaction_message'('packet_id')")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_id_reaction' ON 'reaction_message'('id')")

            // Drops the old index names before recreating indexes under new names. IF EXISTS and
            // IF NOT EXISTS make each statement a no-op when there is nothing to drop or the name
            // already exists.
            database.execSQL("DROP INDEX IF EXISTS 'index_conversationkey'")
            database.execSQL("DROP INDEX IF EXISTS 'index_Sticker_collectionId'")
            database.execSQL("DROP INDEX IF EXISTS 'index_Sticker_id'")
            database.execSQL("DROP INDEX IF EXISTS 'index_message'")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'conversationKey_index' ON 'Conversation'('conversationKey')")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_id_conversation' ON 'Conversation'('id')")
            // A unique index on packetId makes execSQL throw if existing Message rows share a
            // packetId.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_message' ON 'Message'('packetId')")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_id_message' ON 'Message'('id')")
            database.execSQL("CREATE INDEX IF NOT EXISTS 'conversationKey_index_message' ON 'Message'('conversationKey')")
            database.execSQL("CREATE INDEX IF NOT EXISTS 'index_sticker_collectionId' ON 'Sticker'('collectionId')")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_Sticker_id' ON 'Sticker'('id')")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_StickerCollection_collectionId' ON 'StickerCollection'('collectionId')")
            database.execSQL("CREATE INDEX IF NOT EXISTS 'index_StickerCollection_id' ON 'StickerCollection'('id')")
        }
    }

    /**
     * Creates the Survey table with a text primary key. Its integer columns are NOT NULL DEFAULT
     * 0, so inserts may omit them.
     */
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'Survey' ('id' TEXT PRIMARY KEY NOT NULL, 'conversationKey' TEXT DEFAULT null, 'creator' TEXT DEFAULT null, 'title' TEXT DEFAULT null, 'enableAddVote' INTEGER NOT NULL DEFAULT 0, 'createAt' INTEGER NOT NULL DEFAULT 0, 'expireAt' INTEGER NOT NULL DEFAULT 0, 'pinStatus' INTEGER NOT NULL DEFAULT 0,  'choice' INTEGER NOT NULL DEFAULT 0, 'close' INTEGER NOT NULL DEFAULT 0,'pin' INTEGER NOT NULL DEFAULT 0,'options' TEXT DEFAULT null)")
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_Survey_id' ON 'Survey'('id')")
        }
    }
    /**
     * Existing PhoneNumber rows get null in the new column.
     */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Thêm cột preKey vào bảng PhoneNumber
            database.execSQL("ALTER TABLE PhoneNumber ADD COLUMN 'preKey' TEXT DEFAULT null")
        }
    }

    /**
     * Existing Message rows get null in the new column; no data is rewritten.
     */
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Thêm cột messageEncrypt vào bảng Message
            database.execSQL("ALTER TABLE Message ADD COLUMN 'messageEncrypt' TEXT DEFAULT null")
        }
    }

}
