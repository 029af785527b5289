/*
 * Stores UploadFileMessage records in the UploadFileMessage table through Room, implementing the
 * UploadFileMessageDao writes, deletes by id or by path, a clear-all and a lookup by filePath. The
 * constructor prepares an insertion adapter, id-keyed delete and update adapters, and two shared
 * delete statements, each binding the entity's fields to numbered placeholders. The public methods
 * wrap these in a transaction on one RoomDatabase. The numeric id is the row key for deleting and
 * updating, while filePath is the key for deleteByPath and getUploadFileMessage. Reads map a
 * cursor row back onto a new UploadFileMessage built from its path and name.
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

import com.jalrolix.database.entity.UploadFileMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public final class UploadFileMessageDao_Impl extends UploadFileMessageDao {
  private final RoomDatabase __db;

  /**
   * Insert adapter using INSERT OR REPLACE, so a row that collides on a key is replaced rather
   * than rejected.
   */
  private final EntityInsertionAdapter<UploadFileMessage> __insertionAdapterOfUploadFileMessage;

  private final EntityDeletionOrUpdateAdapter<UploadFileMessage> __deletionAdapterOfUploadFileMessage;

  private final EntityDeletionOrUpdateAdapter<UploadFileMessage> __updateAdapterOfUploadFileMessage;

  /**
   * Reusable compiled DELETE by filePath; deleteByPath binds its one placeholder each time before
   * running it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UploadFileMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadFileMessage = new EntityInsertionAdapter<UploadFileMessage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `UploadFileMessage` (`filePath`,`fileName`,`id`,`directLink`,`fileId`,`thumb`,`newPath`,`content`,`width`,`height`,`ratio`,`timeUpload`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadFileMessage value) {
        if (value.getFilePath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilePath());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        stmt.bindLong(3, value.getId());
        if (value.getDirectLink() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDirectLink());
        }
        if (value.getFileId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileId());
        }
        if (value.getThumb() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getThumb());
        }
        if (value.getNewPath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNewPath());
        }
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        stmt.bindLong(9, value.getWidth());
        stmt.bindLong(10, value.getHeight());
        stmt.bindDouble(11, value.getRatio());
        stmt.bindLong(12, value.getTimeUpload());
      }
    };
    this.__deletionAdapterOfUploadFileMessage = new EntityDeletionOrUpdateAdapter<UploadFileMessage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UploadFileMessage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadFileMessage value) {
        // Only the id is bound, so deletion ignores every other field; an object whose id is still
        // 0 deletes nothing unless a row with id 0 exists.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfUploadFileMessage = new EntityDeletionOrUpdateAdapter<UploadFileMessage>(__db) {
      @Override
      public String createQuery() {
        // Sets all columns and matches WHERE id; placeholder 13 repeats the id from placeholder 3,
        // so an update never changes the key. OR REPLACE removes the other row instead of failing
        // when a new value breaks a uniqueness constraint.
        return "UPDATE OR REPLACE `UploadFileMessage` SET `filePath` = ?,`fileName` = ?,`id` = ?,`directLink` = ?,`fileId` = ?,`thumb` = ?,`newPath` = ?,`content` = ?,`width` = ?,`height` = ?,`ratio` = ?,`timeUpload` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadFileMessage value) {
        if (value.getFilePath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFilePath());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        stmt.bindLong(3, value.getId());
        if (value.getDirectLink() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDirectLink());
        }
        if (value.getFileId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFileId());
        }
        if (value.getThumb() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getThumb());
        }
        if (value.getNewPath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNewPath());
        }
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        stmt.bindLong(9, value.getWidth());
        stmt.bindLong(10, value.getHeight());
        stmt.bindDouble(11, value.getRatio());
        stmt.bindLong(12, value.getTimeUpload());
        stmt.bindLong(13, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose filePath equals the bound path, which may be more than one row.
        final String _query = "DELETE FROM UploadFileMessage WHERE filePath =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM UploadFileMessage";
        return _query;
      }
    };
  }

  @Override
  public long insert(final UploadFileMessage t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite gives the written row, which is the generated key when id was 0.
      // The transaction commits only if the insert did not throw; endTransaction rolls it back
      // otherwise.
      long _result = __insertionAdapterOfUploadFileMessage.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends UploadFileMessage> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in list order; one transaction covers the batch, so an exception on any
      // element leaves none of them written.
      long[] _result = __insertionAdapterOfUploadFileMessage.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UploadFileMessage t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row with t's id; if none matches, nothing changes.
      __deletionAdapterOfUploadFileMessage.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends UploadFileMessage> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUploadFileMessage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The ArrayList overload and the Collection overload below behave like the List one: each
   * element is deleted by id inside a single transaction.
   */
  @Override
  public void delete(final ArrayList<UploadFileMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUploadFileMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<UploadFileMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUploadFileMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UploadFileMessage t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes all fields over the row whose id equals t's id; a t with no matching row writes
      // nothing.
      __updateAdapterOfUploadFileMessage.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends UploadFileMessage> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUploadFileMessage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByPath(final String path) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and released in finally after the
    // transaction ends, so it returns to the pool whether the delete succeeds or not.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
    int _argIndex = 1;
    // A null path binds NULL; since filePath = NULL is never true in SQL, nothing is deleted.
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPath.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, execute and release cycle as deleteByPath, but with no parameter, so it
    // empties the whole table.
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
  public UploadFileMessage getUploadFileMessage(final String path) {
    // Looks up by filePath; a null path matches no row, so the method returns null.
    final String _sql = "SELECT * FROM UploadFileMessage WHERE filePath =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cursor copy and no cancellation signal; the cursor is closed in
    // finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved by name once; a missing column throws rather than reading the
      // wrong field.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
      final int _cursorIndexOfNewPath = CursorUtil.getColumnIndexOrThrow(_cursor, "newPath");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfTimeUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUpload");
      final UploadFileMessage _result;
      // Only the first row is used. There is no ORDER BY, so if several rows share a path the
      // chosen row is whichever SQLite returns first; with no rows the result is null.
      if(_cursor.moveToFirst()) {
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        // filePath and fileName go through the constructor; every other column is applied by a
        // setter afterwards.
        _result = new UploadFileMessage(_tmpFilePath,_tmpFileName);
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setDirectLink(_cursor.getString(_cursorIndexOfDirectLink));
        _result.setFileId(_cursor.getString(_cursorIndexOfFileId));
        _result.setThumb(_cursor.getString(_cursorIndexOfThumb));
        _result.setNewPath(_cursor.getString(_cursorIndexOfNewPath));
        _result.setContent(_cursor.getString(_cursorIndexOfContent));
        _result.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _result.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        // ratio is read as a float, so the returned value carries float precision.
        _result.setRatio(_cursor.getFloat(_cursorIndexOfRatio));
        _result.setTimeUpload(_cursor.getLong(_cursorIndexOfTimeUpload));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are freed even if mapping a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
