/*
 * Persists ReactionMessage rows in the reaction_message table through a RoomDatabase, mapping each
 * entity's id, packet id and reaction text to three columns. Inserts, deletes and updates of whole
 * entities go through adapters built once in the constructor. The bulk deletes reuse shared
 * compiled statements, and the single lookup takes a pooled query on each call. Every write runs
 * its statement in its own transaction, which is marked successful only after the statement
 * returns, so a thrown exception rolls it back. Every statement and cursor is released in a
 * finally block.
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

import com.jalrolix.database.entity.ReactionMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReactionMessageDao_Impl extends ReactionMessageDao {
  // Database used by every adapter, statement and query below; all transactions begin and end on
  // it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReactionMessage> __insertionAdapterOfReactionMessage;

  private final EntityDeletionOrUpdateAdapter<ReactionMessage> __deletionAdapterOfReactionMessage;

  private final EntityDeletionOrUpdateAdapter<ReactionMessage> __updateAdapterOfReactionMessage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllReaction;

  private final SharedSQLiteStatement __preparedStmtOfDeleteReactionEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessageHistory;

  public ReactionMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReactionMessage = new EntityInsertionAdapter<ReactionMessage>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity still at id 0 is not written with a
        // literal 0 key. OR REPLACE makes an insert whose id already exists overwrite that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `reaction_message` (`id`,`packet_id`,`reaction_info`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReactionMessage value) {
        stmt.bindLong(1, value.getId());
        // A null packet id or reaction text binds SQL NULL, so an absent value is stored as NULL
        // rather than as an empty string.
        if (value.getPacketId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPacketId());
        }
        if (value.getReactionInfo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getReactionInfo());
        }
      }
    };
    this.__deletionAdapterOfReactionMessage = new EntityDeletionOrUpdateAdapter<ReactionMessage>(__db) {
      @Override
      public String createQuery() {
        // Only the id picks the row, so the other fields of the passed entity play no part in a
        // delete.
        return "DELETE FROM `reaction_message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReactionMessage value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfReactionMessage = new EntityDeletionOrUpdateAdapter<ReactionMessage>(__db) {
      @Override
      public String createQuery() {
        // The same id is bound as the new value and as the WHERE key (positions 1 and 4), so an
        // update never changes the key. OR REPLACE lets a unique conflict overwrite the
        // conflicting row instead of aborting.
        return "UPDATE OR REPLACE `reaction_message` SET `id` = ?,`packet_id` = ?,`reaction_info` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReactionMessage value) {
        stmt.bindLong(1, value.getId());
        if (value.getPacketId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPacketId());
        }
        if (value.getReactionInfo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getReactionInfo());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllReaction = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM REACTION_MESSAGE";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteReactionEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null packet id binds NULL, and since packet_id = NULL is never true in SQL, that call
        // deletes nothing.
        final String _query = "DELETE FROM REACTION_MESSAGE WHERE packet_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessageHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the reactions of every message whose MESSAGE row has the given conversationId,
        // matching on packet_id through the subquery. Reactions with no matching message row are
        // kept.
        final String _query = "DELETE FROM reaction_message WHERE packet_id IN (SELECT packet_id FROM MESSAGE WHERE conversationId = ?)";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ReactionMessage t) {
    // Throws if the caller is inside a suspending Room transaction, where this blocking call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the written row.
      long _result = __insertionAdapterOfReactionMessage.insertAndReturnId(t);
      // Without this call, endTransaction rolls the insert back, and an exception from the adapter
      // skips it for that reason.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends ReactionMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written under one transaction, so a failure part way leaves none of it
      // written. The array holds one row id per element, in list order.
      long[] _result = __insertionAdapterOfReactionMessage.insertAndReturnIdsArray(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReactionMessage t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfReactionMessage.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ReactionMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is deleted by its id inside the one transaction. An id with no row affects
      // nothing and raises no error.
      __deletionAdapterOfReactionMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<ReactionMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing batch delete as the List overload, taking an ArrayList argument.
      __deletionAdapterOfReactionMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<ReactionMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing batch delete as the List overload, taking any Collection.
      __deletionAdapterOfReactionMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ReactionMessage t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rewrites the row whose id equals t's id. If there is no such row, nothing is written and
      // no row is inserted.
      __updateAdapterOfReactionMessage.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ReactionMessage> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfReactionMessage.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllReaction() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction in
    // finally, so it is handed back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllReaction.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllReaction.release(_stmt);
    }
  }

  @Override
  public void deleteReactionEvent(final String packId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReactionEvent.acquire();
    int _argIndex = 1;
    // A null packId binds NULL, which matches no row, so the call then changes nothing.
    if (packId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteReactionEvent.release(_stmt);
    }
  }

  @Override
  public void deleteMessageHistory(final int conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessageHistory.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, conversationId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessageHistory.release(_stmt);
    }
  }

  @Override
  public ReactionMessage getReactionOfMessage(final String packId) {
    final String _sql = "SELECT * FROM REACTION_MESSAGE WHERE packet_id=?";
    // Pooled query sized for one bind argument, released in finally after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, and getColumnIndexOrThrow throws if the result
      // lacks any of them.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packet_id");
      final int _cursorIndexOfReactionInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "reaction_info");
      final ReactionMessage _result;
      // Only the first matching row is read. If several rows share the packet id, SQLite decides
      // which one comes first. No match, or a null packId, yields null.
      if(_cursor.moveToFirst()) {
        _result = new ReactionMessage();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setPacketId(_cursor.getString(_cursorIndexOfPacketId));
        _result.setReactionInfo(_cursor.getString(_cursorIndexOfReactionInfo));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
