/*
 * Builds and checks the SQLite schema behind MochaSDKDB and hands out its data-access objects.
 * createOpenHelper wraps a RoomOpenHelper delegate. The delegate creates the eleven tables with
 * their indexes, drops them on a destructive migration, turns on foreign keys each time a
 * connection opens, and compares every table's real shape with the expected one. The same eleven
 * table names go to the InvalidationTracker, so writes through any DAO reach observers of those
 * tables. Each accessor builds its *_Impl once, bound to this database, and caches it.
 * clearAllTables empties all tables in one transaction, then checkpoints and vacuums the file.
 */
package com.jalrolix.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.jalrolix.database.dao.ContactDao;
import com.jalrolix.database.dao.ContactDao_Impl;
import com.jalrolix.database.dao.PhoneNumberDao;
import com.jalrolix.database.dao.PhoneNumberDao_Impl;
import com.jalrolix.database.dao.MessageDao;
import com.jalrolix.database.dao.MessageDao_Impl;
import com.jalrolix.database.dao.ConversationDao;
import com.jalrolix.database.dao.ConversationDao_Impl;
import com.jalrolix.database.dao.ReengEventPacketDao;
import com.jalrolix.database.dao.ReengEventPacketDao_Impl;
import com.jalrolix.database.dao.UploadFileMessageDao;
import com.jalrolix.database.dao.UploadFileMessageDao_Impl;
import com.jalrolix.database.dao.SearchHistoryDao;
import com.jalrolix.database.dao.SearchHistoryDao_Impl;
import com.jalrolix.database.dao.ReactionMessageDao;
import com.jalrolix.database.dao.ReactionMessageDao_Impl;
import com.jalrolix.database.dao.StickerDao;
import com.jalrolix.database.dao.StickerDao_Impl;
import com.jalrolix.database.dao.StickerCollectionDao;
import com.jalrolix.database.dao.StickerCollectionDao_Impl;
import com.jalrolix.database.dao.SurveyDao;
import com.jalrolix.database.dao.SurveyDao_Impl;

import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class Room generates for MochaSDKDB: the schema (version 6) is the one the checked-in
 * *_Impl DAOs read and write, with the indexes of SDKMigration.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MochaSDKDB_Impl extends MochaSDKDB {
  // Cache for the ContactDao, as each of the ten fields below is for its own DAO. It stays null
  // until its accessor first runs. It is volatile so a thread reading it outside the lock never
  // sees a half-built object.
  private volatile ContactDao _contactDao;

  private volatile PhoneNumberDao _phoneNumberDao;

  private volatile MessageDao _messageDao;

  private volatile ConversationDao _conversationDao;

  private volatile ReengEventPacketDao _reengEventPacketDao;

  private volatile UploadFileMessageDao _uploadFileMessageDao;

  private volatile SearchHistoryDao _searchHistoryDao;

  private volatile ReactionMessageDao _reactionMessageDao;

  private volatile StickerDao _stickerDao;

  private volatile StickerCollectionDao _stickerCollectionDao;

  private volatile SurveyDao _surveyDao;

  // RoomDatabase calls this while it initialises, passing the builder's configuration. The helper
  // it returns opens the file only when first asked for a database. On that open, RoomOpenHelper
  // runs create, upgrade or validation through the delegate below.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is tied to MochaSDKDB.DB_VERSION. RoomOpenHelper compares that number with the
    // version stored in the file, then creates the schema, runs the configured migrations, or
    // falls back to dropAllTables plus createAllTables. The two strings after the delegate are
    // identity hashes that RoomOpenHelper checks against room_master_table when the file opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(MochaSDKDB.DB_VERSION) {
      // Runs for a new, empty file, and again right after dropAllTables on a destructive
      // migration. Every statement uses IF NOT EXISTS, so a table or index already present is left
      // as it is instead of raising an error.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // favorite and isChecked are NOT NULL integers, so an insert must always bind them. The
        // text columns accept NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactId` TEXT, `name` TEXT, `favorite` INTEGER NOT NULL, `isChecked` INTEGER NOT NULL, `nameUnicode` TEXT)");
        // birthdayString is the only NOT NULL text column in PhoneNumber, so inserting a row whose
        // birthdayString is null fails with a constraint error. Every integer column is also NOT
        // NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PhoneNumber` (`jidNumber` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactId` TEXT, `name` TEXT, `nameUnicode` TEXT, `favorite` INTEGER NOT NULL, `status` TEXT, `lastChangeAvatar` TEXT, `gender` INTEGER NOT NULL, `birthDay` INTEGER NOT NULL, `state` INTEGER NOT NULL, `isContact` INTEGER NOT NULL, `nickName` TEXT, `avatarVerify` TEXT, `statePresence` INTEGER NOT NULL, `avatarLocal` TEXT, `avatarName` TEXT, `rawNumber` TEXT, `birthdayString` TEXT NOT NULL, `addRoster` INTEGER NOT NULL, `operator` TEXT, `isUsingDesktop` INTEGER NOT NULL, `preKey` TEXT)");
        // senderNumber, conversationKey and packetId are NOT NULL text, and conversationId is a
        // NOT NULL integer. ratio is the only REAL column in the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`senderNumber` TEXT NOT NULL, `conversationKey` TEXT NOT NULL, `time` INTEGER NOT NULL, `packetId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content` TEXT, `tagContent` TEXT, `fileName` TEXT, `filePath` TEXT, `directLink` TEXT, `videoThumb` TEXT, `resendCount` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `timeEvent` INTEGER NOT NULL, `messageType` INTEGER NOT NULL, `readState` INTEGER NOT NULL, `status` INTEGER NOT NULL, `callState` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `fileId` TEXT, `ratio` REAL NOT NULL, `jsonData` TEXT, `messageEncrypt` TEXT, `originPath` TEXT, `videoThumbLocal` TEXT, `replyMessage` TEXT, `listImageInformation` TEXT)");
        // Unique on packetId. A plain INSERT of a second message carrying an existing packetId
        // fails, so packetId identifies a message alongside its rowid id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message` ON `Message` (`packetId`)");
        // id is already unique as the rowid alias. This index is still part of the index set
        // onValidateSchema expects for Message, so dropping it makes validation report a mismatch.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_id_message` ON `Message` (`id`)");
        // Not unique, because many messages share one conversationKey. It lets lookups and deletes
        // filtered by conversationKey avoid a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `conversationKey_index_message` ON `Message` (`conversationKey`)");
        // conversationKey and all integer columns are NOT NULL. draftMessage, groupName, avatar,
        // members, admins, owner, jsonData and permissionsGroup may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`type` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageUnread` INTEGER NOT NULL, `draftMessage` TEXT, `groupName` TEXT, `timeUpdate` INTEGER NOT NULL, `groupType` INTEGER NOT NULL, `avatar` TEXT, `conversationKey` TEXT NOT NULL, `members` TEXT, `admins` TEXT, `owner` TEXT, `groupClass` INTEGER NOT NULL, `joined` INTEGER NOT NULL, `privateThread` INTEGER NOT NULL, `role` INTEGER NOT NULL, `timeSendMessageWasSeenNewest` INTEGER NOT NULL, `packIdMessageWasSeenNewest` TEXT, `state` INTEGER NOT NULL, `jsonData` TEXT, `permissionsGroup` TEXT)");
        // At most one Conversation row per conversationKey. A plain insert of a second row with
        // the same key fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `conversationKey_index` ON `Conversation` (`conversationKey`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_id_conversation` ON `Conversation` (`id`)");
        // The primary key is the packetId text, not an integer rowid, so a packet id that already
        // exists cannot be inserted twice with a plain INSERT. The column name `to` is an SQL
        // keyword and needs its backquotes in every statement that names it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `EventPacket` (`packetId` TEXT NOT NULL, `to` TEXT NOT NULL, `type` TEXT NOT NULL, `fromOpr` TEXT, `noStore` INTEGER NOT NULL, `subType` TEXT, `seenState` INTEGER NOT NULL, `eventType` TEXT, `usingDesktop` INTEGER NOT NULL, `listPacketIdMessage` TEXT, PRIMARY KEY(`packetId`))");
        // filePath and fileName are NOT NULL text, and width, height, ratio and timeUpload are NOT
        // NULL numbers. directLink, fileId, thumb, newPath and content may stay NULL until filled
        // in.
        db.execSQL("CREATE TABLE IF NOT EXISTS `UploadFileMessage` (`filePath` TEXT NOT NULL, `fileName` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `directLink` TEXT, `fileId` TEXT, `thumb` TEXT, `newPath` TEXT, `content` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `ratio` REAL NOT NULL, `timeUpload` INTEGER NOT NULL)");
        // The table is named search_table, not after its entity. Queries and the invalidation list
        // must use this name.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `content` TEXT)");
        // Uses snake_case column names, packet_id and reaction_info, unlike the camelCase columns
        // of the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reaction_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packet_id` TEXT, `reaction_info` TEXT)");
        // At most one reaction row per packet_id. SQLite unique indexes treat NULLs as distinct,
        // so several rows with a NULL packet_id can still coexist.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_packetId_reaction` ON `reaction_message` (`packet_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_id_reaction` ON `reaction_message` (`id`)");
        // The column name `order` is an SQL keyword and must stay backquoted in every query that
        // reads or sorts by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StickerCollection` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collectionId` INTEGER NOT NULL, `name` TEXT, `numberSticker` INTEGER NOT NULL, `iconPath` TEXT, `previewPath` TEXT, `type` INTEGER NOT NULL, `defaultCollection` INTEGER NOT NULL, `prefix` TEXT, `sticky` INTEGER NOT NULL, `lastUpdate` INTEGER NOT NULL, `lastInfoUpdate` INTEGER NOT NULL, `order` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, `dataJson` TEXT)");
        // A unique collectionId is what lets Sticker's foreign key point at it. SQLite needs the
        // parent columns of a foreign key to be a primary key or to carry a unique index, and
        // otherwise reports a foreign-key mismatch when the constraint is checked.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_StickerCollection_collectionId` ON `StickerCollection` (`collectionId`)");
        // Not unique, unlike the collectionId index, and validation compares this uniqueness flag
        // too.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_StickerCollection_id` ON `StickerCollection` (`id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Sticker` (`itemId` INTEGER NOT NULL, `collectionId` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `imagePath` TEXT, `voicePath` TEXT, `recentIndex` INTEGER NOT NULL, `urlImage` TEXT, `urlVoice` TEXT, FOREIGN KEY(`collectionId`) REFERENCES `StickerCollection`(`collectionId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        // Indexes the child side of the foreign key, so the cascade and per-collection queries
        // find a collection's stickers without scanning the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sticker_collectionId` ON `Sticker` (`collectionId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Sticker_id` ON `Sticker` (`id`)");
        // The primary key is the id text. createAt, expireAt, pinStatus, choice, pin, close and
        // enableAddVote are NOT NULL integers, while options, title, creator and conversationKey
        // may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Survey` (`id` TEXT NOT NULL, `conversationKey` TEXT, `creator` TEXT, `title` TEXT, `enableAddVote` INTEGER NOT NULL, `createAt` INTEGER NOT NULL, `expireAt` INTEGER NOT NULL, `pinStatus` INTEGER NOT NULL, `choice` INTEGER NOT NULL, `options` TEXT, `pin` INTEGER NOT NULL, `close` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Survey_id` ON `Survey` (`id`)");
        // Room's bookkeeping table, holding one row that stores the schema identity.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Uses the fixed row id 42. INSERT OR REPLACE overwrites any earlier hash, so the table
        // always holds a single row with the current hash, which RoomOpenHelper reads back on
        // later opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '43033a19fcfeb414b3b6d7d9797f7000')");
      }

      // Used when an upgrade has no migration path and the configuration allows destructive
      // fallback. Rows in all eleven tables are lost, and the tables' indexes go with them.
      // room_master_table is kept, and the createAllTables that follows overwrites its row.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Contact`");
        db.execSQL("DROP TABLE IF EXISTS `PhoneNumber`");
        db.execSQL("DROP TABLE IF EXISTS `Message`");
        db.execSQL("DROP TABLE IF EXISTS `Conversation`");
        db.execSQL("DROP TABLE IF EXISTS `EventPacket`");
        db.execSQL("DROP TABLE IF EXISTS `UploadFileMessage`");
        db.execSQL("DROP TABLE IF EXISTS `search_table`");
        db.execSQL("DROP TABLE IF EXISTS `reaction_message`");
        db.execSQL("DROP TABLE IF EXISTS `StickerCollection`");
        db.execSQL("DROP TABLE IF EXISTS `Sticker`");
        db.execSQL("DROP TABLE IF EXISTS `Survey`");
        // Copied to a local so the null check and the loop use the same list. mCallbacks can be
        // null when no callbacks were registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks learn of the wipe only after every table is gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a fresh file, so registered callbacks can seed data. It is
      // not repeated on later ordinary opens.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open of a connection, in this order: record the database, enable foreign
      // keys, prepare invalidation tracking, then run the callbacks.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Set first so RoomDatabase methods used later in this method, including from callbacks,
        // already work on this connection.
        mDatabase = db;
        // Sticker rows reference StickerCollection.collectionId (ON DELETE CASCADE).
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares table-change tracking on this connection before any user callback runs.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // By now callbacks see a connection with foreign keys on and tracking ready.
            _callback.onOpen(db);
          }
        }
      }

      // Runs before any migration step. DBUtil.dropFtsSyncTriggers removes the content-sync
      // triggers Room creates for FTS tables. This schema declares no FTS tables
      // (createInvalidationTracker passes no shadow tables), so usually nothing matches.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty because there are no FTS triggers or views to restore after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // RoomOpenHelper calls this after creating or migrating the schema. Tables are checked in
      // the order written, and the method returns at the first mismatch, so a report names one
      // table even if several differ. A false result makes RoomOpenHelper abort the open with an
      // IllegalStateException carrying the message.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each Column holds name, type affinity, notNull, primary-key position, default and
        // origin. For id, true and 1 mean NOT NULL and the first column of the primary key; 0
        // marks a column outside the key. The 6 is only the map's initial capacity, matching the
        // column count.
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(6);
        _columnsContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("contactId", new TableInfo.Column("contactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("isChecked", new TableInfo.Column("isChecked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("nameUnicode", new TableInfo.Column("nameUnicode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected on Contact, so a migration that adds one fails validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        // The empty set means Contact must have no index created with CREATE INDEX. Adding one by
        // hand or in a migration makes the comparison fail.
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("Contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(db, "Contact");
        if (!_infoContact.equals(_existingContact)) {
          // The message names the table and its entity class, then prints the expected and found
          // shapes one after the other, so the differing column, key or index can be read off the
          // exception.
          return new RoomOpenHelper.ValidationResult(false, "Contact(com.jalrolix.database.entity.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        // Expects 23 columns, the same count as the PhoneNumber CREATE TABLE above. A migration
        // that adds or drops a column without a matching change here fails validation.
        final HashMap<String, TableInfo.Column> _columnsPhoneNumber = new HashMap<String, TableInfo.Column>(23);
        _columnsPhoneNumber.put("jidNumber", new TableInfo.Column("jidNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("contactId", new TableInfo.Column("contactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("nameUnicode", new TableInfo.Column("nameUnicode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("lastChangeAvatar", new TableInfo.Column("lastChangeAvatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("birthDay", new TableInfo.Column("birthDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("isContact", new TableInfo.Column("isContact", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("avatarVerify", new TableInfo.Column("avatarVerify", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("statePresence", new TableInfo.Column("statePresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("avatarLocal", new TableInfo.Column("avatarLocal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("avatarName", new TableInfo.Column("avatarName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("rawNumber", new TableInfo.Column("rawNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is true here, matching the NOT NULL on birthdayString in createAllTables. If the
        // two disagree, every open after a migration fails validation.
        _columnsPhoneNumber.put("birthdayString", new TableInfo.Column("birthdayString", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("addRoster", new TableInfo.Column("addRoster", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("operator", new TableInfo.Column("operator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("isUsingDesktop", new TableInfo.Column("isUsingDesktop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhoneNumber.put("preKey", new TableInfo.Column("preKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneNumber = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhoneNumber = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhoneNumber = new TableInfo("PhoneNumber", _columnsPhoneNumber, _foreignKeysPhoneNumber, _indicesPhoneNumber);
        final TableInfo _existingPhoneNumber = TableInfo.read(db, "PhoneNumber");
        if (!_infoPhoneNumber.equals(_existingPhoneNumber)) {
          return new RoomOpenHelper.ValidationResult(false, "PhoneNumber(com.jalrolix.database.entity.PhoneNumber).\n"
                  + " Expected:\n" + _infoPhoneNumber + "\n"
                  + " Found:\n" + _existingPhoneNumber);
        }
        // Expects 29 columns, each with the same type affinity and nullability as the Message
        // CREATE TABLE.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(29);
        _columnsMessage.put("senderNumber", new TableInfo.Column("senderNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("conversationKey", new TableInfo.Column("conversationKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("packetId", new TableInfo.Column("packetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("conversationId", new TableInfo.Column("conversationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id sits at primary-key position 1 even though it is not the first column declared.
        // Positions count key order, not column order.
        _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("tagContent", new TableInfo.Column("tagContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("directLink", new TableInfo.Column("directLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("videoThumb", new TableInfo.Column("videoThumb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("resendCount", new TableInfo.Column("resendCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("timeEvent", new TableInfo.Column("timeEvent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("messageType", new TableInfo.Column("messageType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("readState", new TableInfo.Column("readState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("callState", new TableInfo.Column("callState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("ratio", new TableInfo.Column("ratio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("jsonData", new TableInfo.Column("jsonData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("messageEncrypt", new TableInfo.Column("messageEncrypt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("originPath", new TableInfo.Column("originPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("videoThumbLocal", new TableInfo.Column("videoThumbLocal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("replyMessage", new TableInfo.Column("replyMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("listImageInformation", new TableInfo.Column("listImageInformation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(3);
        // Index holds name, unique, column list and sort orders. The two lists pair up per column,
        // so a one-column index carries one ASC.
        _indicesMessage.add(new TableInfo.Index("index_message", true, Arrays.asList("packetId"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_id_message", true, Arrays.asList("id"), Arrays.asList("ASC")));
        // Not unique, matching the plain CREATE INDEX on conversationKey. Only the packetId and id
        // indexes are unique.
        _indicesMessage.add(new TableInfo.Index("conversationKey_index_message", false, Arrays.asList("conversationKey"), Arrays.asList("ASC")));
        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(db, "Message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "Message(com.jalrolix.database.entity.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        // Expects 21 columns with conversationKey NOT NULL, matching the Conversation DDL.
        final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(21);
        _columnsConversation.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("messageUnread", new TableInfo.Column("messageUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("draftMessage", new TableInfo.Column("draftMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("groupName", new TableInfo.Column("groupName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("timeUpdate", new TableInfo.Column("timeUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("groupType", new TableInfo.Column("groupType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("conversationKey", new TableInfo.Column("conversationKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("members", new TableInfo.Column("members", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("admins", new TableInfo.Column("admins", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("owner", new TableInfo.Column("owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("groupClass", new TableInfo.Column("groupClass", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("joined", new TableInfo.Column("joined", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("privateThread", new TableInfo.Column("privateThread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("role", new TableInfo.Column("role", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("timeSendMessageWasSeenNewest", new TableInfo.Column("timeSendMessageWasSeenNewest", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("packIdMessageWasSeenNewest", new TableInfo.Column("packIdMessageWasSeenNewest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("jsonData", new TableInfo.Column("jsonData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversation.put("permissionsGroup", new TableInfo.Column("permissionsGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(2);
        // Unique on conversationKey, mirroring the CREATE UNIQUE INDEX that keeps one Conversation
        // per key.
        _indicesConversation.add(new TableInfo.Index("conversationKey_index", true, Arrays.asList("conversationKey"), Arrays.asList("ASC")));
        _indicesConversation.add(new TableInfo.Index("index_id_conversation", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
        final TableInfo _existingConversation = TableInfo.read(db, "Conversation");
        if (!_infoConversation.equals(_existingConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "Conversation(com.jalrolix.database.entity.Conversation).\n"
                  + " Expected:\n" + _infoConversation + "\n"
                  + " Found:\n" + _existingConversation);
        }
        // EventPacket is the only table besides Survey whose key is text rather than an
        // autoincrement integer.
        final HashMap<String, TableInfo.Column> _columnsEventPacket = new HashMap<String, TableInfo.Column>(10);
        // packetId is TEXT at primary-key position 1, so the check expects a text key instead of a
        // rowid alias.
        _columnsEventPacket.put("packetId", new TableInfo.Column("packetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("to", new TableInfo.Column("to", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("fromOpr", new TableInfo.Column("fromOpr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("noStore", new TableInfo.Column("noStore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("subType", new TableInfo.Column("subType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("seenState", new TableInfo.Column("seenState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("eventType", new TableInfo.Column("eventType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("usingDesktop", new TableInfo.Column("usingDesktop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPacket.put("listPacketIdMessage", new TableInfo.Column("listPacketIdMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventPacket = new HashSet<TableInfo.ForeignKey>(0);
        // No CREATE INDEX indexes are expected on EventPacket. The text primary key needs none
        // declared here.
        final HashSet<TableInfo.Index> _indicesEventPacket = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventPacket = new TableInfo("EventPacket", _columnsEventPacket, _foreignKeysEventPacket, _indicesEventPacket);
        final TableInfo _existingEventPacket = TableInfo.read(db, "EventPacket");
        if (!_infoEventPacket.equals(_existingEventPacket)) {
          return new RoomOpenHelper.ValidationResult(false, "EventPacket(com.jalrolix.database.entity.EventPacket).\n"
                  + " Expected:\n" + _infoEventPacket + "\n"
                  + " Found:\n" + _existingEventPacket);
        }
        // Expects 12 columns. ratio must be REAL and the other numeric columns INTEGER, or the
        // type check fails.
        final HashMap<String, TableInfo.Column> _columnsUploadFileMessage = new HashMap<String, TableInfo.Column>(12);
        _columnsUploadFileMessage.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("directLink", new TableInfo.Column("directLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("thumb", new TableInfo.Column("thumb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("newPath", new TableInfo.Column("newPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("ratio", new TableInfo.Column("ratio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadFileMessage.put("timeUpload", new TableInfo.Column("timeUpload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploadFileMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploadFileMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploadFileMessage = new TableInfo("UploadFileMessage", _columnsUploadFileMessage, _foreignKeysUploadFileMessage, _indicesUploadFileMessage);
        final TableInfo _existingUploadFileMessage = TableInfo.read(db, "UploadFileMessage");
        if (!_infoUploadFileMessage.equals(_existingUploadFileMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "UploadFileMessage(com.jalrolix.database.entity.UploadFileMessage).\n"
                  + " Expected:\n" + _infoUploadFileMessage + "\n"
                  + " Found:\n" + _existingUploadFileMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(3);
        _columnsSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchHistory.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchHistory.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(0);
        // Checked under the name search_table, the same name createAllTables and clearAllTables
        // use. A differently named table would read back empty and fail.
        final TableInfo _infoSearchHistory = new TableInfo("search_table", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final TableInfo _existingSearchHistory = TableInfo.read(db, "search_table");
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          // The message pairs the table name search_table with its entity SearchHistory, since the
          // two differ.
          return new RoomOpenHelper.ValidationResult(false, "search_table(com.jalrolix.database.entity.SearchHistory).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsReactionMessage = new HashMap<String, TableInfo.Column>(3);
        _columnsReactionMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReactionMessage.put("packet_id", new TableInfo.Column("packet_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReactionMessage.put("reaction_info", new TableInfo.Column("reaction_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReactionMessage = new HashSet<TableInfo.ForeignKey>(0);
        // Both reaction_message indexes are unique: one on packet_id, one on id.
        final HashSet<TableInfo.Index> _indicesReactionMessage = new HashSet<TableInfo.Index>(2);
        _indicesReactionMessage.add(new TableInfo.Index("index_packetId_reaction", true, Arrays.asList("packet_id"), Arrays.asList("ASC")));
        _indicesReactionMessage.add(new TableInfo.Index("index_id_reaction", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoReactionMessage = new TableInfo("reaction_message", _columnsReactionMessage, _foreignKeysReactionMessage, _indicesReactionMessage);
        final TableInfo _existingReactionMessage = TableInfo.read(db, "reaction_message");
        if (!_infoReactionMessage.equals(_existingReactionMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "reaction_message(com.jalrolix.database.entity.ReactionMessage).\n"
                  + " Expected:\n" + _infoReactionMessage + "\n"
                  + " Found:\n" + _existingReactionMessage);
        }
        // Expects 15 columns, including the keyword-named `order` column.
        final HashMap<String, TableInfo.Column> _columnsStickerCollection = new HashMap<String, TableInfo.Column>(15);
        _columnsStickerCollection.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("numberSticker", new TableInfo.Column("numberSticker", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("iconPath", new TableInfo.Column("iconPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("previewPath", new TableInfo.Column("previewPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("defaultCollection", new TableInfo.Column("defaultCollection", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("prefix", new TableInfo.Column("prefix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("sticky", new TableInfo.Column("sticky", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("lastInfoUpdate", new TableInfo.Column("lastInfoUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStickerCollection.put("dataJson", new TableInfo.Column("dataJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStickerCollection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStickerCollection = new HashSet<TableInfo.Index>(2);
        // Unique flag true for collectionId and false for id, matching UNIQUE INDEX and plain
        // INDEX in createAllTables.
        _indicesStickerCollection.add(new TableInfo.Index("index_StickerCollection_collectionId", true, Arrays.asList("collectionId"), Arrays.asList("ASC")));
        _indicesStickerCollection.add(new TableInfo.Index("index_StickerCollection_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoStickerCollection = new TableInfo("StickerCollection", _columnsStickerCollection, _foreignKeysStickerCollection, _indicesStickerCollection);
        final TableInfo _existingStickerCollection = TableInfo.read(db, "StickerCollection");
        if (!_infoStickerCollection.equals(_existingStickerCollection)) {
          return new RoomOpenHelper.ValidationResult(false, "StickerCollection(com.jalrolix.database.entity.StickerCollection).\n"
                  + " Expected:\n" + _infoStickerCollection + "\n"
                  + " Found:\n" + _existingStickerCollection);
        }
        final HashMap<String, TableInfo.Column> _columnsSticker = new HashMap<String, TableInfo.Column>(9);
        _columnsSticker.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("imagePath", new TableInfo.Column("imagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("voicePath", new TableInfo.Column("voicePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("recentIndex", new TableInfo.Column("recentIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("urlImage", new TableInfo.Column("urlImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSticker.put("urlVoice", new TableInfo.Column("urlVoice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Sticker is the only table expected to carry a foreign key.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSticker = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey holds parent table, on-delete action, on-update action, child columns and
        // parent columns. CASCADE and NO ACTION must match the clause in createAllTables, so a
        // migration that rebuilds Sticker without that clause fails here.
        _foreignKeysSticker.add(new TableInfo.ForeignKey("StickerCollection", "CASCADE", "NO ACTION", Arrays.asList("collectionId"), Arrays.asList("collectionId")));
        final HashSet<TableInfo.Index> _indicesSticker = new HashSet<TableInfo.Index>(2);
        // The collectionId index is non-unique, since one collection holds many stickers, while
        // the id index is unique.
        _indicesSticker.add(new TableInfo.Index("index_sticker_collectionId", false, Arrays.asList("collectionId"), Arrays.asList("ASC")));
        _indicesSticker.add(new TableInfo.Index("index_Sticker_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoSticker = new TableInfo("Sticker", _columnsSticker, _foreignKeysSticker, _indicesSticker);
        final TableInfo _existingSticker = TableInfo.read(db, "Sticker");
        if (!_infoSticker.equals(_existingSticker)) {
          return new RoomOpenHelper.ValidationResult(false, "Sticker(com.jalrolix.database.entity.Sticker).\n"
                  + " Expected:\n" + _infoSticker + "\n"
                  + " Found:\n" + _existingSticker);
        }
        // Expects 12 columns for Survey, with options stored as a single nullable text column.
        final HashMap<String, TableInfo.Column> _columnsSurvey = new HashMap<String, TableInfo.Column>(12);
        // id is TEXT at primary-key position 1, so Survey rows are keyed by a string.
        _columnsSurvey.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("conversationKey", new TableInfo.Column("conversationKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("creator", new TableInfo.Column("creator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("enableAddVote", new TableInfo.Column("enableAddVote", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("createAt", new TableInfo.Column("createAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("expireAt", new TableInfo.Column("expireAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("pinStatus", new TableInfo.Column("pinStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("choice", new TableInfo.Column("choice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("pin", new TableInfo.Column("pin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("close", new TableInfo.Column("close", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurvey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSurvey = new HashSet<TableInfo.Index>(1);
        // Unique index over the text primary key, matching index_Survey_id in createAllTables.
        _indicesSurvey.add(new TableInfo.Index("index_Survey_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoSurvey = new TableInfo("Survey", _columnsSurvey, _foreignKeysSurvey, _indicesSurvey);
        final TableInfo _existingSurvey = TableInfo.read(db, "Survey");
        if (!_infoSurvey.equals(_existingSurvey)) {
          return new RoomOpenHelper.ValidationResult(false, "Survey(com.jalrolix.database.entity.Survey).\n"
                  + " Expected:\n" + _infoSurvey + "\n"
                  + " Found:\n" + _existingSurvey);
        }
        // Reached only when all eleven tables matched. true with no message lets the open
        // continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "43033a19fcfeb414b3b6d7d9797f7000", "eb82576d604693b4000ffc9d11441ff9");
    // Puts the context, the database file name and the RoomOpenHelper callback into one helper
    // configuration. The callback is how the create, open, migrate and validate steps above get
    // invoked.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder configuration, so the SQLite implementation is picked
    // outside this class. The helper is returned without opening the file.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Room builds the tracker from this list; observers and query invalidation refer to tables by
  // these exact names.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no FTS shadow tables and no views whose changes would have to map onto
    // base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the same eleven tables that createAllTables creates. A table left out would never
    // notify its observers when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Contact","PhoneNumber","Message","Conversation","EventPacket","UploadFileMessage","search_table","reaction_message","StickerCollection","Sticker","Survey");
  }

  // Removes every row from all eleven tables but keeps the schema, indexes and version.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Getting the writable database may first open the file, which can trigger creation or
    // migration before any delete runs.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes commit together or not at all. If a DELETE throws, setTransactionSuccessful is
      // skipped, and endTransaction in the finally block rolls everything back.
      super.beginTransaction();
      // The Sticker foreign key is checked at commit, after both tables are empty.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Contact`");
      _db.execSQL("DELETE FROM `PhoneNumber`");
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `Conversation`");
      _db.execSQL("DELETE FROM `EventPacket`");
      _db.execSQL("DELETE FROM `UploadFileMessage`");
      _db.execSQL("DELETE FROM `search_table`");
      _db.execSQL("DELETE FROM `reaction_message`");
      // With foreign_keys ON, the CASCADE on Sticker removes every sticker row during this
      // statement. The Sticker delete that follows then finds nothing left to remove.
      _db.execSQL("DELETE FROM `StickerCollection`");
      _db.execSQL("DELETE FROM `Sticker`");
      _db.execSQL("DELETE FROM `Survey`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete failed, so the transaction is always closed before the checkpoint
      // and vacuum.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When a caller's outer transaction is still open
      // here, the vacuum is skipped and the freed pages stay in the file.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the space held by the deleted rows is released.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Room checks this map against the type converters supplied through the builder. Every DAO maps
  // to an empty list, so none of them demands a converter instance.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(PhoneNumberDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ConversationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ReengEventPacketDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(UploadFileMessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(SearchHistoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ReactionMessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(StickerDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(StickerCollectionDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(SurveyDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so the builder has none to supply.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations. Moving between schema versions depends on the migrations
  // passed to the builder, or on destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Lazy accessor using double-checked locking. The first call builds the DAO, and every later
  // call returns the same object for the life of this database.
  @Override
  public ContactDao contactDao() {
    // Fast path: once set, the volatile field is read without taking the lock.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      // Locks on the database object, which the other ten accessors share. Two threads racing here
      // therefore build only one ContactDao.
      synchronized(this) {
        // Second check inside the lock: a thread that waited while another built the DAO finds it
        // set and reuses it.
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  // Same once-per-database pattern as contactDao, caching a PhoneNumberDao_Impl bound to this
  // database.
  @Override
  public PhoneNumberDao phoneNumberDao() {
    if (_phoneNumberDao != null) {
      return _phoneNumberDao;
    } else {
      synchronized(this) {
        if(_phoneNumberDao == null) {
          _phoneNumberDao = new PhoneNumberDao_Impl(this);
        }
        return _phoneNumberDao;
      }
    }
  }

  // Caches one MessageDao_Impl. Its queries run against the Message table and its packetId and
  // conversationKey indexes.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  // Caches one ConversationDao_Impl. Inserts through it are bound by the unique conversationKey
  // index.
  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  // Caches one ReengEventPacketDao_Impl, built under the same shared lock as the other accessors.
  @Override
  public ReengEventPacketDao reengEventPacketDao() {
    if (_reengEventPacketDao != null) {
      return _reengEventPacketDao;
    } else {
      synchronized(this) {
        if(_reengEventPacketDao == null) {
          _reengEventPacketDao = new ReengEventPacketDao_Impl(this);
        }
        return _reengEventPacketDao;
      }
    }
  }

  // Caches one UploadFileMessageDao_Impl bound to this database.
  @Override
  public UploadFileMessageDao uploadFileMessageDao() {
    if (_uploadFileMessageDao != null) {
      return _uploadFileMessageDao;
    } else {
      synchronized(this) {
        if(_uploadFileMessageDao == null) {
          _uploadFileMessageDao = new UploadFileMessageDao_Impl(this);
        }
        return _uploadFileMessageDao;
      }
    }
  }

  // Caches one SearchHistoryDao_Impl, whose entity lives in the table named search_table.
  @Override
  public SearchHistoryDao searchHistoryDao() {
    if (_searchHistoryDao != null) {
      return _searchHistoryDao;
    } else {
      synchronized(this) {
        if(_searchHistoryDao == null) {
          _searchHistoryDao = new SearchHistoryDao_Impl(this);
        }
        return _searchHistoryDao;
      }
    }
  }

  // Caches one ReactionMessageDao_Impl. Its rows are limited to one per non-null packet_id by the
  // unique index.
  @Override
  public ReactionMessageDao reactionMessageDao() {
    if (_reactionMessageDao != null) {
      return _reactionMessageDao;
    } else {
      synchronized(this) {
        if(_reactionMessageDao == null) {
          _reactionMessageDao = new ReactionMessageDao_Impl(this);
        }
        return _reactionMessageDao;
      }
    }
  }

  // Caches one StickerDao_Impl. Sticker rows it writes must reference an existing collectionId
  // while foreign keys are on.
  @Override
  public StickerDao stickerDao() {
    if (_stickerDao != null) {
      return _stickerDao;
    } else {
      synchronized(this) {
        if(_stickerDao == null) {
          _stickerDao = new StickerDao_Impl(this);
        }
        return _stickerDao;
      }
    }
  }

  // Caches one StickerCollectionDao_Impl. Deleting a collection through it also removes that
  // collection's stickers by cascade.
  @Override
  public StickerCollectionDao stickerCollectionDao() {
    if (_stickerCollectionDao != null) {
      return _stickerCollectionDao;
    } else {
      synchronized(this) {
        if(_stickerCollectionDao == null) {
          _stickerCollectionDao = new StickerCollectionDao_Impl(this);
        }
        return _stickerCollectionDao;
      }
    }
  }

  // Caches one SurveyDao_Impl, the last of the eleven accessors. All of them share the same lock
  // and lazy construction.
  @Override
  public SurveyDao surveyDao() {
    if (_surveyDao != null) {
      return _surveyDao;
    } else {
      synchronized(this) {
        if(_surveyDao == null) {
          _surveyDao = new SurveyDao_Impl(this);
        }
        return _surveyDao;
      }
    }
  }
}
