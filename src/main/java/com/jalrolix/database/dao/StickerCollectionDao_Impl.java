/*
 * Stores StickerCollection rows in a Room-managed SQLite table and reads them back. The
 * constructor builds one insertion adapter, two delete/update adapters and four shared statements,
 * all over the same RoomDatabase. Each write method runs its adapter or statement inside a
 * transaction: it marks success only after the work completes and ends the transaction in a
 * finally block, so an exception discards the change. Each read method runs a RoomSQLiteQuery
 * through DBUtil.query and maps every column by name onto a new StickerCollection. The cursor is
 * closed and the query released whatever the outcome.
 */
package com.jalrolix.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalrolix.database.entity.StickerCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public final class StickerCollectionDao_Impl extends StickerCollectionDao {
  /**
   * The database that every adapter, shared statement and query here is tied to; every transaction
   * in this class begins and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole entities with INSERT OR REPLACE, so an insert that collides with an existing row
   * on a uniqueness constraint replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<StickerCollection> __insertionAdapterOfStickerCollection;

  /**
   * Deletes entities matched only on id; no other field of the passed object is read.
   */
  private final EntityDeletionOrUpdateAdapter<StickerCollection> __deletionAdapterOfStickerCollection;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<StickerCollection> __updateAdapterOfStickerCollection;

  /**
   * Each SharedSQLiteStatement keeps a compiled statement that is reused between calls. It must be
   * released after each use so the next acquire can hand it out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateJsonData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownload;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStickerCollection;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StickerCollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStickerCollection = new EntityInsertionAdapter<StickerCollection>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL before it is stored. For example, id 0 is written as
        // NULL, while id 7 is written as 7.
        return "INSERT OR REPLACE INTO `StickerCollection` (`id`,`collectionId`,`name`,`numberSticker`,`iconPath`,`previewPath`,`type`,`defaultCollection`,`prefix`,`sticky`,`lastUpdate`,`lastInfoUpdate`,`order`,`downloaded`,`dataJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerCollection value) {
        // Bind positions must follow the column order in the query above, from 1 for id through 15
        // for dataJson. Nullable strings are bound with bindNull because Android's bindString
        // rejects a null value.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCollectionId());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getNumberSticker());
        if (value.getIconPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIconPath());
        }
        if (value.getPreviewPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPreviewPath());
        }
        stmt.bindLong(7, value.getType());
        stmt.bindLong(8, value.getDefaultCollection());
        if (value.getPrefix() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPrefix());
        }
        stmt.bindLong(10, value.getSticky());
        stmt.bindLong(11, value.getLastUpdate());
        stmt.bindLong(12, value.getLastInfoUpdate());
        stmt.bindLong(13, value.getOrder());
        stmt.bindLong(14, value.getDownloaded());
        if (value.getDataJson() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getDataJson());
        }
      }
    };
    this.__deletionAdapterOfStickerCollection = new EntityDeletionOrUpdateAdapter<StickerCollection>(__db) {
      @Override
      public String createQuery() {
        // The row to delete is chosen by primary key alone. If an object's id matches no row,
        // nothing is removed.
        return "DELETE FROM `StickerCollection` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerCollection value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfStickerCollection = new EntityDeletionOrUpdateAdapter<StickerCollection>(__db) {
      @Override
      public String createQuery() {
        // The id appears both in SET and in WHERE. OR REPLACE makes a uniqueness conflict during
        // the update remove the conflicting row instead of aborting.
        return "UPDATE OR REPLACE `StickerCollection` SET `id` = ?,`collectionId` = ?,`name` = ?,`numberSticker` = ?,`iconPath` = ?,`previewPath` = ?,`type` = ?,`defaultCollection` = ?,`prefix` = ?,`sticky` = ?,`lastUpdate` = ?,`lastInfoUpdate` = ?,`order` = ?,`downloaded` = ?,`dataJson` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerCollection value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCollectionId());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getNumberSticker());
        if (value.getIconPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIconPath());
        }
        if (value.getPreviewPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPreviewPath());
        }
        stmt.bindLong(7, value.getType());
        stmt.bindLong(8, value.getDefaultCollection());
        if (value.getPrefix() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPrefix());
        }
        stmt.bindLong(10, value.getSticky());
        stmt.bindLong(11, value.getLastUpdate());
        stmt.bindLong(12, value.getLastInfoUpdate());
        stmt.bindLong(13, value.getOrder());
        stmt.bindLong(14, value.getDownloaded());
        if (value.getDataJson() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getDataJson());
        }
        // Parameter 16 is the WHERE key and carries the same id as parameter 1, so the row keeps
        // its key. For example, an entity with id 12 rewrites only the row whose id is 12.
        stmt.bindLong(16, value.getId());
      }
    };
    this.__preparedStmtOfUpdateJsonData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the dataJson column of a single row, leaving every other field of the row
        // as it was.
        final String _query = "UPDATE StickerCollection SET dataJson =? WHERE id =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the downloaded column of a single row, using the status value passed in by
        // the caller.
        final String _query = "UPDATE StickerCollection SET downloaded =? WHERE id =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteStickerCollection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM StickerCollection WHERE id =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so running it empties the whole table.
        final String _query = "DELETE FROM StickerCollection";
        return _query;
      }
    };
  }

  @Override
  public long insert(final StickerCollection stickerCollection) {
    // Guards against calling this blocking method from inside a coroutine-based Room transaction,
    // before any transaction is opened here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the stored row. setTransactionSuccessful follows the insert, so a
      // failed insert leaves the transaction unmarked and it is rolled back in finally.
      final long _result = __insertionAdapterOfStickerCollection.insertAndReturnId(stickerCollection);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends StickerCollection> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned ids follow the order of the list. All rows share one transaction, so a
      // failure on any element rolls back every insert from this call.
      final long[] _result = __insertionAdapterOfStickerCollection.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final StickerCollection stickerCollection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, but this method discards it, so callers cannot
      // tell whether a row was actually removed.
      __deletionAdapterOfStickerCollection.handle(stickerCollection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends StickerCollection> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes every element of the list in one transaction. The overloads below do the same for
      // an ArrayList and for a general Collection.
      __deletionAdapterOfStickerCollection.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<StickerCollection> arrayList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStickerCollection.handleMultiple(arrayList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<StickerCollection> collection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfStickerCollection.handleMultiple(collection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final StickerCollection stickerCollection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is matched by the entity's id. An entity whose id has no row changes nothing and
      // raises no error.
      __updateAdapterOfStickerCollection.handle(stickerCollection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends StickerCollection> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is updated within the one transaction, so either all of the updates persist
      // or none of them do.
      __updateAdapterOfStickerCollection.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateJsonData(final String json, final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens, and it is released in
    // finally only after the transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJsonData.acquire();
    int _argIndex = 1;
    // A null json is bound as SQL NULL, which clears the stored dataJson for that row.
    if (json == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, json);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The count of affected rows is discarded. An id that matches no row leaves the table
      // unchanged and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateJsonData.release(_stmt);
    }
  }

  @Override
  public void updateDownload(final long status, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownload.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    // The id is bound at position 2 to match the order of the placeholders in the shared query
    // text.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownload.release(_stmt);
    }
  }

  @Override
  public void deleteStickerCollection(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStickerCollection.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Removes the row with this primary key. Unlike the entity delete methods, this one needs
      // only the id, not the whole object.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStickerCollection.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // No arguments are bound, since the shared query has no placeholders.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<StickerCollection> getAllCollection() {
    // Rows come back sorted by the order column from highest to lowest; for example, order values
    // 1, 5 and 3 return as 5, 3, 1. The name is quoted with backticks because ORDER is an SQL
    // keyword.
    final String _sql = "Select * from StickerCollection ORDER BY `order` DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if a column is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNumberSticker = CursorUtil.getColumnIndexOrThrow(_cursor, "numberSticker");
      final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
      final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDefaultCollection = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultCollection");
      final int _cursorIndexOfPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "prefix");
      final int _cursorIndexOfSticky = CursorUtil.getColumnIndexOrThrow(_cursor, "sticky");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final int _cursorIndexOfLastInfoUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInfoUpdate");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "dataJson");
      // The list is sized to the row count up front. An empty table yields an empty list, never
      // null.
      final List<StickerCollection> _result = new ArrayList<StickerCollection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StickerCollection _item;
        _item = new StickerCollection();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpCollectionId;
        _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
        _item.setCollectionId(_tmpCollectionId);
        final String _tmpName;
        // String columns that hold NULL come back as null from getString and are passed unchanged
        // to the setter.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpNumberSticker;
        _tmpNumberSticker = _cursor.getInt(_cursorIndexOfNumberSticker);
        _item.setNumberSticker(_tmpNumberSticker);
        final String _tmpIconPath;
        _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
        _item.setIconPath(_tmpIconPath);
        final String _tmpPreviewPath;
        _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
        _item.setPreviewPath(_tmpPreviewPath);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final int _tmpDefaultCollection;
        _tmpDefaultCollection = _cursor.getInt(_cursorIndexOfDefaultCollection);
        _item.setDefaultCollection(_tmpDefaultCollection);
        final String _tmpPrefix;
        _tmpPrefix = _cursor.getString(_cursorIndexOfPrefix);
        _item.setPrefix(_tmpPrefix);
        final int _tmpSticky;
        _tmpSticky = _cursor.getInt(_cursorIndexOfSticky);
        _item.setSticky(_tmpSticky);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        _item.setLastUpdate(_tmpLastUpdate);
        final long _tmpLastInfoUpdate;
        _tmpLastInfoUpdate = _cursor.getLong(_cursorIndexOfLastInfoUpdate);
        _item.setLastInfoUpdate(_tmpLastInfoUpdate);
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        _item.setOrder(_tmpOrder);
        final long _tmpDownloaded;
        _tmpDownloaded = _cursor.getLong(_cursorIndexOfDownloaded);
        _item.setDownloaded(_tmpDownloaded);
        final String _tmpDataJson;
        _tmpDataJson = _cursor.getString(_cursorIndexOfDataJson);
        _item.setDataJson(_tmpDataJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both run even if the mapping throws, so
      // neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StickerCollection getStickerCollectionById(final long collectionId) {
    // Matches on the collectionId column, not on the primary key id.
    final String _sql = "Select * from StickerCollection WHERE collectionId =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNumberSticker = CursorUtil.getColumnIndexOrThrow(_cursor, "numberSticker");
      final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
      final int _cursorIndexOfPreviewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "previewPath");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDefaultCollection = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultCollection");
      final int _cursorIndexOfPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "prefix");
      final int _cursorIndexOfSticky = CursorUtil.getColumnIndexOrThrow(_cursor, "sticky");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdate");
      final int _cursorIndexOfLastInfoUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInfoUpdate");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfDataJson = CursorUtil.getColumnIndexOrThrow(_cursor, "dataJson");
      final StickerCollection _result;
      // Only the first matching row is read. The query has no ORDER BY, so if several rows share a
      // collectionId, which one is returned is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new StickerCollection();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpCollectionId;
        _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
        _result.setCollectionId(_tmpCollectionId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final int _tmpNumberSticker;
        _tmpNumberSticker = _cursor.getInt(_cursorIndexOfNumberSticker);
        _result.setNumberSticker(_tmpNumberSticker);
        final String _tmpIconPath;
        _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
        _result.setIconPath(_tmpIconPath);
        final String _tmpPreviewPath;
        _tmpPreviewPath = _cursor.getString(_cursorIndexOfPreviewPath);
        _result.setPreviewPath(_tmpPreviewPath);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final int _tmpDefaultCollection;
        _tmpDefaultCollection = _cursor.getInt(_cursorIndexOfDefaultCollection);
        _result.setDefaultCollection(_tmpDefaultCollection);
        final String _tmpPrefix;
        _tmpPrefix = _cursor.getString(_cursorIndexOfPrefix);
        _result.setPrefix(_tmpPrefix);
        final int _tmpSticky;
        _tmpSticky = _cursor.getInt(_cursorIndexOfSticky);
        _result.setSticky(_tmpSticky);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        _result.setLastUpdate(_tmpLastUpdate);
        final long _tmpLastInfoUpdate;
        _tmpLastInfoUpdate = _cursor.getLong(_cursorIndexOfLastInfoUpdate);
        _result.setLastInfoUpdate(_tmpLastInfoUpdate);
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        _result.setOrder(_tmpOrder);
        final long _tmpDownloaded;
        _tmpDownloaded = _cursor.getLong(_cursorIndexOfDownloaded);
        _result.setDownloaded(_tmpDownloaded);
        final String _tmpDataJson;
        _tmpDataJson = _cursor.getString(_cursorIndexOfDataJson);
        _result.setDataJson(_tmpDataJson);
      } else {
        // When no row matches, null is returned, so callers must check the result for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
