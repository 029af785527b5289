/*
 * Implements SearchHistoryDao on top of a RoomDatabase. The constructor builds an insertion
 * adapter, a delete adapter, an update adapter and a shared DELETE statement, all bound to the
 * same database. Each write method checks it is not inside a suspending transaction, begins a
 * transaction, runs its adapter, marks success and ends the transaction in finally, so an
 * exception rolls the change back. getAllHistory reads without a transaction and maps each cursor
 * row into a SearchHistory.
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

import com.jalrolix.database.entity.SearchHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchHistoryDao_Impl extends SearchHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SearchHistory> __insertionAdapterOfSearchHistory;

  private final EntityDeletionOrUpdateAdapter<SearchHistory> __deletionAdapterOfSearchHistory;

  private final EntityDeletionOrUpdateAdapter<SearchHistory> __updateAdapterOfSearchHistory;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SearchHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchHistory = new EntityInsertionAdapter<SearchHistory>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so a new entry gets its id from the database.
        return "INSERT OR REPLACE INTO `search_table` (`id`,`type`,`content`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
        // With id 0 the nullif turns this into NULL and the database picks the id; any other id,
        // with REPLACE, overwrites the row already holding it.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        // A null content is stored as SQL NULL; bindString is only reached with a non-null value.
        if (value.getContent() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContent());
        }
      }
    };
    this.__deletionAdapterOfSearchHistory = new EntityDeletionOrUpdateAdapter<SearchHistory>(__db) {
      @Override
      public String createQuery() {
        // Only the id selects the row; the search screen deletes with SearchHistory(id).
        return "DELETE FROM `search_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSearchHistory = new EntityDeletionOrUpdateAdapter<SearchHistory>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `search_table` SET `id` = ?,`type` = ?,`content` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        if (value.getContent() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContent());
        }
        // The WHERE parameter gets the same id as the SET, so the row keeps its id; an object
        // whose id matches no row changes nothing.
        stmt.bindLong(4, value.getId());
      }
    };
    // One compiled statement reused across calls; deleteAll acquires it and must release it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM search_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final SearchHistory t) {
    // These methods block the calling thread, so they refuse to run inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported for the insert, which for a new entry with id 0 is the id the
      // database chose.
      long _result = __insertionAdapterOfSearchHistory.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful did not run, ending the transaction rolls the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends SearchHistory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list shares one transaction: if one element throws, none of the list is kept;
      // ids come back in list order.
      long[] _result = __insertionAdapterOfSearchHistory.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SearchHistory t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSearchHistory.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends SearchHistory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id delete once per element; an id with no row simply removes nothing.
      __deletionAdapterOfSearchHistory.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The ArrayList and Collection overloads repeat the List body, deleting all elements in one
  // transaction.
  @Override
  public void delete(final ArrayList<SearchHistory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSearchHistory.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<SearchHistory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSearchHistory.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SearchHistory t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSearchHistory.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends SearchHistory> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSearchHistory.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after it ends, even on
    // failure, so the shared instance is returned for reuse.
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
  public List<SearchHistory> getAllHistory() {
    final String _sql = "SELECT * FROM search_table ORDER BY id ASC";
    // Pooled query with no bound arguments; it is released in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups throw before any row is read if the table lacks one of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final List<SearchHistory> _result = new ArrayList<SearchHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchHistory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpContent;
        // A NULL content stays null instead of going through getString.
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        // Rows arrive in ascending id, so ids 3, 1, 2 in the table come back as 1, 2, 3.
        _item = new SearchHistory(_tmpId, _tmpType, _tmpContent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first and the statement then returned to its pool, whether mapping
      // succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
