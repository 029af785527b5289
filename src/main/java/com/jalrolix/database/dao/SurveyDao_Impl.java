/*
 * Maps Survey objects to rows of the Survey table through Room, implementing the SurveyDao
 * operations for insert, update, delete, clear-all and lookup by id. The constructor builds one
 * adapter or shared statement per kind of write, each pairing a SQL string with a bind method that
 * copies the Survey's fields into numbered placeholders in column order. The public methods then
 * run those adapters inside a transaction on the shared RoomDatabase. Only the options list goes
 * through a converter, OptionConverter, to become a single text column and back again.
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

import com.jalrolix.database.entity.OptionConverter;
import com.jalrolix.database.entity.Survey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SurveyDao_Impl extends SurveyDao {
  /**
   * Database that every adapter and statement here is bound to; all transactions begin and end on
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so writing a Survey that collides with an existing key replaces the
   * old row instead of failing on the conflict.
   */
  private final EntityInsertionAdapter<Survey> __insertionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __deletionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __updateAdapterOfSurvey;

  /**
   * One reusable compiled statement for deleteAll; it must be acquired before each use and
   * released afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SurveyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurvey = new EntityInsertionAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Survey` (`id`,`conversationKey`,`creator`,`title`,`enableAddVote`,`createAt`,`expireAt`,`pinStatus`,`choice`,`options`,`pin`,`close`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.getConversationKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConversationKey());
        }
        if (value.getCreator() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreator());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        stmt.bindLong(5, value.getEnableAddVote());
        stmt.bindLong(6, value.getCreateAt());
        stmt.bindLong(7, value.getExpireAt());
        stmt.bindLong(8, value.getPinStatus());
        stmt.bindLong(9, value.getChoice());
        // The options list is flattened to one string by OptionConverter; a null result is stored
        // as NULL in the options column.
        final String _tmp = OptionConverter.toString(value.getOptions());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        stmt.bindLong(11, value.getPin());
        stmt.bindLong(12, value.getClose());
      }
    };
    this.__deletionAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Survey` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.__updateAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        // Every column, including id, is set, and the row is matched on id, so placeholder 13
        // repeats the id from placeholder 1 and the key does not change. OR REPLACE means a value
        // that breaks another row's uniqueness constraint removes that row rather than aborting
        // the update.
        return "UPDATE OR REPLACE `Survey` SET `id` = ?,`conversationKey` = ?,`creator` = ?,`title` = ?,`enableAddVote` = ?,`createAt` = ?,`expireAt` = ?,`pinStatus` = ?,`choice` = ?,`options` = ?,`pin` = ?,`close` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.getConversationKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConversationKey());
        }
        if (value.getCreator() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreator());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        stmt.bindLong(5, value.getEnableAddVote());
        stmt.bindLong(6, value.getCreateAt());
        stmt.bindLong(7, value.getExpireAt());
        stmt.bindLong(8, value.getPinStatus());
        stmt.bindLong(9, value.getChoice());
        final String _tmp = OptionConverter.toString(value.getOptions());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        stmt.bindLong(11, value.getPin());
        stmt.bindLong(12, value.getClose());
        // Binds the WHERE id; a null id compares as unknown in SQL, so such a Survey updates no
        // row.
        if (value.id == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.id);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Survey";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Survey t) {
    // Room check that this blocking DAO call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the written row; setTransactionSuccessful is reached only if
      // the insert did not throw, and endTransaction in finally then commits or rolls back.
      long _result = __insertionAdapterOfSurvey.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends Survey> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in list order; because all rows share one transaction, an exception on any
      // element rolls back the whole batch.
      long[] _result = __insertionAdapterOfSurvey.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Survey t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by id only; the other fields of t are ignored, and a Survey with no matching row
      // changes nothing.
      __deletionAdapterOfSurvey.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Survey> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is deleted by its own id within this one transaction, so a failure part-way
      // undoes the earlier deletions.
      __deletionAdapterOfSurvey.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Behaves like the List overload, as does the Collection overload below: both pass straight to
   * handleMultiple inside one transaction.
   */
  @Override
  public void delete(final ArrayList<Survey> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSurvey.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<Survey> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSurvey.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Survey t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches the row by t's id; if no row has that id nothing is written, since UPDATE never
      // inserts.
      __updateAdapterOfSurvey.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Survey> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSurvey.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in finally after
    // endTransaction, so it returns to the pool whether the delete commits or rolls back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of the Survey table, with no filter.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Survey getSurvey(final String surveyId) {
    final String _sql = "SELECT * FROM Survey WHERE id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null surveyId is bound as NULL, and because id = NULL is never true in SQL, such a call
    // always returns null.
    if (surveyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, surveyId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query; a missing column throws instead of
      // reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfEnableAddVote = CursorUtil.getColumnIndexOrThrow(_cursor, "enableAddVote");
      final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createAt");
      final int _cursorIndexOfExpireAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expireAt");
      final int _cursorIndexOfPinStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pinStatus");
      final int _cursorIndexOfChoice = CursorUtil.getColumnIndexOrThrow(_cursor, "choice");
      final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfPin = CursorUtil.getColumnIndexOrThrow(_cursor, "pin");
      final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
      final Survey _result;
      // Only the first row is mapped; with no match the method returns null rather than an empty
      // Survey.
      if(_cursor.moveToFirst()) {
        _result = new Survey();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.setConversationKey(_cursor.getString(_cursorIndexOfConversationKey));
        _result.setCreator(_cursor.getString(_cursorIndexOfCreator));
        _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
        _result.setEnableAddVote(_cursor.getInt(_cursorIndexOfEnableAddVote));
        _result.setCreateAt(_cursor.getLong(_cursorIndexOfCreateAt));
        _result.setExpireAt(_cursor.getLong(_cursorIndexOfExpireAt));
        _result.setPinStatus(_cursor.getInt(_cursorIndexOfPinStatus));
        _result.setChoice(_cursor.getInt(_cursorIndexOfChoice));
        // Rebuilds the options list from the stored string, reversing the OptionConverter.toString
        // step used when writing.
        _result.setOptions(OptionConverter.getListImageInformation(_cursor.getString(_cursorIndexOfOptions)));
        _result.setPin(_cursor.getInt(_cursorIndexOfPin));
        _result.setClose(_cursor.getInt(_cursorIndexOfClose));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally keeps both from leaking when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
