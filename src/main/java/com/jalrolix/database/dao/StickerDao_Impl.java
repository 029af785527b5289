/*
 * Stores and reads Sticker rows through a Room database. Writes go through adapters that copy a
 * Sticker's getters into bound SQL parameters. Reads run SELECT queries and rebuild Sticker
 * objects from cursor columns. Every write asserts it is not inside a suspending transaction,
 * begins a transaction, runs its statement, marks success and ends the transaction in finally, so
 * an exception rolls the change back. The two bulk deletes borrow shared prepared statements that
 * are acquired before and released after each use. Reads close the cursor and release the pooled
 * query object in finally.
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

import com.jalrolix.database.entity.Sticker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public final class StickerDao_Impl extends StickerDao {
  /**
   * Database that every adapter and shared statement is bound to; all transactions in this class
   * begin and end on it.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter whose statement uses INSERT OR REPLACE, so a row that collides on a unique key
   * is replaced instead of making the insert fail.
   */
  private final EntityInsertionAdapter<Sticker> __insertionAdapterOfSticker;

  /**
   * Delete adapter that matches rows only by id; the passed Sticker's other fields play no part.
   */
  private final EntityDeletionOrUpdateAdapter<Sticker> __deletionAdapterOfSticker;

  /**
   * Update adapter that locates the row by id and rewrites all nine columns.
   */
  private final EntityDeletionOrUpdateAdapter<Sticker> __updateAdapterOfSticker;

  /**
   * One compiled statement reused across calls while no other caller holds it; acquire and release
   * must be paired.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteStickerByCollectionId;

  /**
   * Shared statement for clearing the whole table, with the same acquire and release pairing.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StickerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSticker = new EntityInsertionAdapter<Sticker>(__db) {
      @Override
      public String createQuery() {
        // The id goes through nullif(?, 0): an id of 0 is written as NULL and any other id as
        // itself. A new Sticker with id 0 is therefore stored with a NULL id. If id is an INTEGER
        // PRIMARY KEY, SQLite then assigns a fresh rowid.
        return "INSERT OR REPLACE INTO `Sticker` (`itemId`,`collectionId`,`id`,`type`,`imagePath`,`voicePath`,`recentIndex`,`urlImage`,`urlVoice`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker value) {
        // Parameter positions 1 to 9 must follow the column order in createQuery. Numeric fields
        // are bound directly. The four strings are null-checked because bindString does not accept
        // null; bindNull stores SQL NULL instead.
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getCollectionId());
        stmt.bindLong(3, value.getId());
        stmt.bindLong(4, value.getType());
        if (value.getImagePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImagePath());
        }
        if (value.getVoicePath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVoicePath());
        }
        stmt.bindLong(7, value.getRecentIndex());
        if (value.getUrlImage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrlImage());
        }
        if (value.getUrlVoice() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUrlVoice());
        }
      }
    };
    this.__deletionAdapterOfSticker = new EntityDeletionOrUpdateAdapter<Sticker>(__db) {
      @Override
      public String createQuery() {
        // A Sticker whose id matches no row deletes nothing and raises no error.
        return "DELETE FROM `Sticker` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSticker = new EntityDeletionOrUpdateAdapter<Sticker>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE means that if the new values clash with a unique constraint held by a
        // different row, that other row is removed rather than the update failing. An id that
        // matches no row changes nothing.
        return "UPDATE OR REPLACE `Sticker` SET `itemId` = ?,`collectionId` = ?,`id` = ?,`type` = ?,`imagePath` = ?,`voicePath` = ?,`recentIndex` = ?,`urlImage` = ?,`urlVoice` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getCollectionId());
        stmt.bindLong(3, value.getId());
        stmt.bindLong(4, value.getType());
        if (value.getImagePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImagePath());
        }
        if (value.getVoicePath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVoicePath());
        }
        stmt.bindLong(7, value.getRecentIndex());
        if (value.getUrlImage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrlImage());
        }
        if (value.getUrlVoice() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUrlVoice());
        }
        // The WHERE parameter takes the same getId() value as parameter 3, so an update can never
        // move a row to a different id.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteStickerByCollectionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every sticker whose collectionId equals the bound value; a collection with no
        // stickers is a no-op.
        final String _query = "DELETE  FROM Sticker WHERE collectionId =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every row of the Sticker table in one statement.
        final String _query = "DELETE FROM Sticker";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Sticker t) {
    // Fails fast if the caller is inside a suspending Room transaction, which this blocking call
    // cannot take part in.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid that SQLite reports for the inserted or replacing row.
      final long _result = __insertionAdapterOfSticker.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends Sticker> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so one failing element rolls back all the
      // others. The returned ids follow the list's iteration order.
      final long[] _result = __insertionAdapterOfSticker.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Sticker t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, but this method discards it.
      __deletionAdapterOfSticker.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Sticker> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is deleted by its id within a single transaction, so either all deletions
      // commit or none do.
      __deletionAdapterOfSticker.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<Sticker> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same behaviour as the List overload; this overload only accepts a concrete ArrayList
      // argument.
      __deletionAdapterOfSticker.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<Sticker> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same single-transaction id-based deletion, applied to any Collection.
      __deletionAdapterOfSticker.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Sticker t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the one row whose id equals the Sticker's id; no match leaves the table unchanged.
      __updateAdapterOfSticker.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Sticker> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates share one transaction; a failure on any element undoes the earlier ones.
      __updateAdapterOfSticker.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStickerByCollectionId(final long collectionId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement if it is free, otherwise a fresh one. The value is
    // bound before the transaction begins.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStickerByCollectionId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, collectionId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in finally, so the statement returns to the pool even when
      // executeUpdateDelete throws.
      __preparedStmtOfDeleteStickerByCollectionId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // This statement has no parameters, so it is acquired and executed without binding.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally for the same reason as the per-collection delete, keeping the shared
      // statement available to later calls.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Sticker> loadRecent() {
    // Rows with recentIndex of zero or below are excluded. The rest come back highest first; for
    // example, indices 3, 0 and 7 yield rows 7 then 3.
    final String _sql = "SELECT * FROM Sticker WHERE recentIndex > 0 ORDER BY recentIndex DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument skips copying the cursor into memory, and no cancellation signal is
    // passed; rows are read directly from the live cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the column order of SELECT * does not
      // matter. A missing column throws before any row is read.
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "imagePath");
      final int _cursorIndexOfVoicePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voicePath");
      final int _cursorIndexOfRecentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "recentIndex");
      final int _cursorIndexOfUrlImage = CursorUtil.getColumnIndexOrThrow(_cursor, "urlImage");
      final int _cursorIndexOfUrlVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "urlVoice");
      // The list is presized to the row count, so an empty result yields an empty list, not null.
      final List<Sticker> _result = new ArrayList<Sticker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final long _tmpCollectionId;
        _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // The constructor receives itemId, collectionId and id. The other six fields are filled
        // through setters afterwards.
        _item = new Sticker(_tmpItemId,_tmpCollectionId,_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpImagePath;
        // getString returns null for a SQL NULL, so a path stored as NULL by the insert adapter
        // comes back as null.
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _item.setImagePath(_tmpImagePath);
        final String _tmpVoicePath;
        _tmpVoicePath = _cursor.getString(_cursorIndexOfVoicePath);
        _item.setVoicePath(_tmpVoicePath);
        final long _tmpRecentIndex;
        _tmpRecentIndex = _cursor.getLong(_cursorIndexOfRecentIndex);
        _item.setRecentIndex(_tmpRecentIndex);
        final String _tmpUrlImage;
        _tmpUrlImage = _cursor.getString(_cursorIndexOfUrlImage);
        _item.setUrlImage(_tmpUrlImage);
        final String _tmpUrlVoice;
        _tmpUrlVoice = _cursor.getString(_cursorIndexOfUrlVoice);
        _item.setUrlVoice(_tmpUrlVoice);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to RoomSQLiteQuery's pool, and both
      // happen even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Sticker> getStickersCollection(final long collectionId) {
    // Returns only the stickers of one collection, ordered by itemId ascending; for example,
    // itemIds 4, 1 and 2 come back as 1, 2, 4.
    final String _sql = "SELECT * FROM Sticker WHERE collectionId=? ORDER BY itemId ASC";
    // The second argument is the number of bind parameters, here one for collectionId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "imagePath");
      final int _cursorIndexOfVoicePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voicePath");
      final int _cursorIndexOfRecentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "recentIndex");
      final int _cursorIndexOfUrlImage = CursorUtil.getColumnIndexOrThrow(_cursor, "urlImage");
      final int _cursorIndexOfUrlVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "urlVoice");
      // Presized to the cursor's row count; a collection with no rows returns an empty list.
      final List<Sticker> _result = new ArrayList<Sticker>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Sticker _item;
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final long _tmpCollectionId;
        _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // Mapping mirrors loadRecent: three constructor values, then setters for the rest.
        _item = new Sticker(_tmpItemId,_tmpCollectionId,_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _item.setImagePath(_tmpImagePath);
        final String _tmpVoicePath;
        _tmpVoicePath = _cursor.getString(_cursorIndexOfVoicePath);
        _item.setVoicePath(_tmpVoicePath);
        final long _tmpRecentIndex;
        _tmpRecentIndex = _cursor.getLong(_cursorIndexOfRecentIndex);
        _item.setRecentIndex(_tmpRecentIndex);
        final String _tmpUrlImage;
        _tmpUrlImage = _cursor.getString(_cursorIndexOfUrlImage);
        _item.setUrlImage(_tmpUrlImage);
        final String _tmpUrlVoice;
        _tmpUrlVoice = _cursor.getString(_cursorIndexOfUrlVoice);
        _item.setUrlVoice(_tmpUrlVoice);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup order matches loadRecent: close the cursor, then release the pooled statement.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Sticker getStickerById(final long collectionId, final long itemId) {
    // Looks a sticker up by the pair (collectionId, itemId) rather than by id.
    final String _sql = "SELECT * FROM Sticker WHERE collectionId = ? AND itemId = ?";
    // Two parameters are reserved and bound in SQL order: collectionId at position 1, itemId at
    // position 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "imagePath");
      final int _cursorIndexOfVoicePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voicePath");
      final int _cursorIndexOfRecentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "recentIndex");
      final int _cursorIndexOfUrlImage = CursorUtil.getColumnIndexOrThrow(_cursor, "urlImage");
      final int _cursorIndexOfUrlVoice = CursorUtil.getColumnIndexOrThrow(_cursor, "urlVoice");
      final Sticker _result;
      // Only the first row is mapped; any further rows with the same pair are ignored.
      if(_cursor.moveToFirst()) {
        final int _tmpItemId;
        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
        final long _tmpCollectionId;
        _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result = new Sticker(_tmpItemId,_tmpCollectionId,_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpImagePath;
        _tmpImagePath = _cursor.getString(_cursorIndexOfImagePath);
        _result.setImagePath(_tmpImagePath);
        final String _tmpVoicePath;
        _tmpVoicePath = _cursor.getString(_cursorIndexOfVoicePath);
        _result.setVoicePath(_tmpVoicePath);
        final long _tmpRecentIndex;
        _tmpRecentIndex = _cursor.getLong(_cursorIndexOfRecentIndex);
        _result.setRecentIndex(_tmpRecentIndex);
        final String _tmpUrlImage;
        _tmpUrlImage = _cursor.getString(_cursorIndexOfUrlImage);
        _result.setUrlImage(_tmpUrlImage);
        final String _tmpUrlVoice;
        _tmpUrlVoice = _cursor.getString(_cursorIndexOfUrlVoice);
        _result.setUrlVoice(_tmpUrlVoice);
      } else {
        // When no row matches, the method returns null, so callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released whether a row was found, absent, or
      // mapping threw.
      _cursor.close();
      _statement.release();
    }
  }
}
