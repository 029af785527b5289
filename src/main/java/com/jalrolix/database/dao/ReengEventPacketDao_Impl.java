/*
 * Persists EventPacket rows in the EventPacket table through a RoomDatabase, keyed by the packetId
 * string. Writes go through insert, delete and update adapters built once in the constructor, plus
 * one shared statement that empties the table; each write runs in its own transaction that commits
 * only when the statement returns. Two fields are converted on the way in and out: noStore is
 * stored as 1 or 0 and read back with any nonzero value as true, and the string list
 * listPacketIdMessage is packed into one text column by ListStringConverter.toString and unpacked
 * by ListStringConverter.toList. Reads rebuild each entity through its four-argument constructor,
 * then set the remaining six fields.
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

import com.jalrolix.database.entity.EventPacket;
import com.jalrolix.database.entity.converter.ListStringConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReengEventPacketDao_Impl extends ReengEventPacketDao {
  // Database on which every adapter, statement and query of this DAO runs.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EventPacket> __insertionAdapterOfEventPacket;

  private final EntityDeletionOrUpdateAdapter<EventPacket> __deletionAdapterOfEventPacket;

  private final EntityDeletionOrUpdateAdapter<EventPacket> __updateAdapterOfEventPacket;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEvent;

  public ReengEventPacketDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventPacket = new EntityInsertionAdapter<EventPacket>(__db) {
      @Override
      public String createQuery() {
        // The ten placeholders are bound in column order by bind below. OR REPLACE makes an insert
        // with an existing packetId overwrite that whole row rather than fail.
        return "INSERT OR REPLACE INTO `EventPacket` (`packetId`,`to`,`type`,`fromOpr`,`noStore`,`subType`,`seenState`,`eventType`,`usingDesktop`,`listPacketIdMessage`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventPacket value) {
        // Each nullable string binds SQL NULL when absent, so null and an empty string stay
        // distinct in the table.
        if (value.getPacketId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPacketId());
        }
        if (value.getTo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTo());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getFromOpr() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFromOpr());
        }
        final int _tmp;
        // The boolean is stored as 1 for true and 0 for false; the readers below turn any nonzero
        // value back into true.
        _tmp = value.getNoStore() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getSubType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubType());
        }
        // seenState and usingDesktop are ints bound as longs, with no range check.
        stmt.bindLong(7, value.getSeenState());
        if (value.getEventType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEventType());
        }
        stmt.bindLong(9, value.getUsingDesktop());
        // The whole list becomes one text value, and a null result from the converter stores NULL.
        // ListStringConverter decides how items are joined, and toList must undo it for reads to
        // round-trip.
        final String _tmp_1 = ListStringConverter.toString(value.getListPacketIdMessage());
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfEventPacket = new EntityDeletionOrUpdateAdapter<EventPacket>(__db) {
      @Override
      public String createQuery() {
        // Only packetId picks the row. A null packetId binds NULL, and since packetId = NULL is
        // never true in SQL, such a delete removes nothing.
        return "DELETE FROM `EventPacket` WHERE `packetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventPacket value) {
        if (value.getPacketId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPacketId());
        }
      }
    };
    this.__updateAdapterOfEventPacket = new EntityDeletionOrUpdateAdapter<EventPacket>(__db) {
      @Override
      public String createQuery() {
        // packetId is both set and matched with the same value (positions 1 and 11). An update
        // therefore rewrites the other nine columns but never moves the row to a new key. A
        // packetId with no row leaves the table unchanged.
        return "UPDATE OR REPLACE `EventPacket` SET `packetId` = ?,`to` = ?,`type` = ?,`fromOpr` = ?,`noStore` = ?,`subType` = ?,`seenState` = ?,`eventType` = ?,`usingDesktop` = ?,`listPacketIdMessage` = ? WHERE `packetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventPacket value) {
        if (value.getPacketId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPacketId());
        }
        if (value.getTo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTo());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getFromOpr() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFromOpr());
        }
        final int _tmp;
        // Same 1/0 encoding as the insert adapter, so both write paths store identical values.
        _tmp = value.getNoStore() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getSubType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubType());
        }
        stmt.bindLong(7, value.getSeenState());
        if (value.getEventType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEventType());
        }
        stmt.bindLong(9, value.getUsingDesktop());
        // Packed through the same converter as on insert, so updated rows read back the same way
        // as inserted ones.
        final String _tmp_1 = ListStringConverter.toString(value.getListPacketIdMessage());
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_1);
        }
        if (value.getPacketId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPacketId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the whole table when run through deleteAllEvent, which commits it in its own
        // transaction.
        final String _query = "DELETE FROM EventPacket";
        return _query;
      }
    };
  }

  @Override
  public long insert(final EventPacket t) {
    // Throws if the caller is inside a suspending Room transaction, where this blocking call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the written row, not the packetId string.
      long _result = __insertionAdapterOfEventPacket.insertAndReturnId(t);
      // Skipped when the adapter throws, so endTransaction then rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends EventPacket> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list: either every element is written or, on an
      // exception, none is. Ids come back one per element, in list order.
      long[] _result = __insertionAdapterOfEventPacket.insertAndReturnIdsArray(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final EventPacket t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by packetId only; a key with no row changes nothing.
      __deletionAdapterOfEventPacket.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends EventPacket> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All elements are deleted inside one transaction, so a failure part way also rolls back the
      // earlier deletes.
      __deletionAdapterOfEventPacket.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<EventPacket> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing delete as the List overload, taking an ArrayList argument.
      __deletionAdapterOfEventPacket.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<EventPacket> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing delete as the List overload, taking any Collection.
      __deletionAdapterOfEventPacket.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final EventPacket t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rewrites the row whose packetId matches. A packetId with no row inserts nothing.
      __updateAdapterOfEventPacket.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends EventPacket> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Batch update under one transaction, rolled back as a whole if any element throws.
      __updateAdapterOfEventPacket.handleMultiple(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllEvent() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction in finally, so the shared
    // compiled statement is handed back even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEvent.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEvent.release(_stmt);
    }
  }

  @Override
  public List<EventPacket> getAllEvent() {
    final String _sql = "SELECT * FROM EventPacket";
    // Query with zero bind arguments, released in finally once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once before the loop, and each lookup throws if the
      // result lacks that column.
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFromOpr = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOpr");
      final int _cursorIndexOfNoStore = CursorUtil.getColumnIndexOrThrow(_cursor, "noStore");
      final int _cursorIndexOfSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "subType");
      final int _cursorIndexOfSeenState = CursorUtil.getColumnIndexOrThrow(_cursor, "seenState");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfUsingDesktop = CursorUtil.getColumnIndexOrThrow(_cursor, "usingDesktop");
      final int _cursorIndexOfListPacketIdMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "listPacketIdMessage");
      // Presized to the row count; an empty table returns an empty list, never null.
      final List<EventPacket> _result = new ArrayList<EventPacket>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventPacket _item;
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        final String _tmpTo;
        _tmpTo = _cursor.getString(_cursorIndexOfTo);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpFromOpr;
        _tmpFromOpr = _cursor.getString(_cursorIndexOfFromOpr);
        // The constructor takes the first four columns; the other six are applied by setters after
        // it.
        _item = new EventPacket(_tmpPacketId,_tmpTo,_tmpType,_tmpFromOpr);
        final boolean _tmpNoStore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfNoStore);
        // Any nonzero stored value reads back as true, matching the 1/0 written by the adapters.
        _tmpNoStore = _tmp != 0;
        _item.setNoStore(_tmpNoStore);
        final String _tmpSubType;
        _tmpSubType = _cursor.getString(_cursorIndexOfSubType);
        _item.setSubType(_tmpSubType);
        final int _tmpSeenState;
        _tmpSeenState = _cursor.getInt(_cursorIndexOfSeenState);
        _item.setSeenState(_tmpSeenState);
        final String _tmpEventType;
        _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        _item.setEventType(_tmpEventType);
        final int _tmpUsingDesktop;
        _tmpUsingDesktop = _cursor.getInt(_cursorIndexOfUsingDesktop);
        _item.setUsingDesktop(_tmpUsingDesktop);
        final String _tmpList;
        _tmpList = _cursor.getString(_cursorIndexOfListPacketIdMessage);
        final List<String> _tmpListPacketIdMessage;
        // The stored text goes back through the converter, so the list written by toString returns
        // as a list here. What a NULL column becomes is decided by toList.
        _tmpListPacketIdMessage = ListStringConverter.toList(_tmpList);
        _item.setListPacketIdMessage(_tmpListPacketIdMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EventPacket getEventPacketBy(final String packId) {
    // Lookup on the key column. A null packId binds NULL, which matches nothing, so the method
    // returns null.
    final String _sql = "SELECT * FROM EventPacket WHERE packetId=?";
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
      // Same name-based column lookup as getAllEvent, throwing if any column is missing.
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfTo = CursorUtil.getColumnIndexOrThrow(_cursor, "to");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFromOpr = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOpr");
      final int _cursorIndexOfNoStore = CursorUtil.getColumnIndexOrThrow(_cursor, "noStore");
      final int _cursorIndexOfSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "subType");
      final int _cursorIndexOfSeenState = CursorUtil.getColumnIndexOrThrow(_cursor, "seenState");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfUsingDesktop = CursorUtil.getColumnIndexOrThrow(_cursor, "usingDesktop");
      final int _cursorIndexOfListPacketIdMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "listPacketIdMessage");
      final EventPacket _result;
      // Only the first row is read, with the same conversions as getAllEvent; no row gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        final String _tmpTo;
        _tmpTo = _cursor.getString(_cursorIndexOfTo);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpFromOpr;
        _tmpFromOpr = _cursor.getString(_cursorIndexOfFromOpr);
        _result = new EventPacket(_tmpPacketId,_tmpTo,_tmpType,_tmpFromOpr);
        final boolean _tmpNoStore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfNoStore);
        _tmpNoStore = _tmp != 0;
        _result.setNoStore(_tmpNoStore);
        final String _tmpSubType;
        _tmpSubType = _cursor.getString(_cursorIndexOfSubType);
        _result.setSubType(_tmpSubType);
        final int _tmpSeenState;
        _tmpSeenState = _cursor.getInt(_cursorIndexOfSeenState);
        _result.setSeenState(_tmpSeenState);
        final String _tmpEventType;
        _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        _result.setEventType(_tmpEventType);
        final int _tmpUsingDesktop;
        _tmpUsingDesktop = _cursor.getInt(_cursorIndexOfUsingDesktop);
        _result.setUsingDesktop(_tmpUsingDesktop);
        final String _tmpList;
        _tmpList = _cursor.getString(_cursorIndexOfListPacketIdMessage);
        final List<String> _tmpListPacketIdMessage;
        _tmpListPacketIdMessage = ListStringConverter.toList(_tmpList);
        _result.setListPacketIdMessage(_tmpListPacketIdMessage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query for reuse, so it must not be used after this line.
      _statement.release();
    }
  }
}
