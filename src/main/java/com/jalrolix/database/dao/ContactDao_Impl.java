/*
 * Implements ContactDao over Room for the Contact table. The constructor builds reusable insert,
 * delete and update adapters plus a shared delete-all statement. Each write method wraps one
 * adapter or statement call in its own transaction. The two readers map cursor rows into Contact
 * objects column by column, then close the cursor and release the query.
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

import com.jalrolix.database.entity.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl extends ContactDao {
  private final RoomDatabase __db;

  // Writes all six columns with INSERT OR REPLACE, so a row that conflicts on a key is replaced;
  // nullif turns an id of 0 into NULL, so such a Contact is inserted without an explicit id.
  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;

  private final EntityDeletionOrUpdateAdapter<Contact> __deletionAdapterOfContact;

  private final EntityDeletionOrUpdateAdapter<Contact> __updateAdapterOfContact;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order fixes the bind indexes used below: 1 id, 2 contactId, 3 name, 4
        // favorite, 5 isChecked, 6 nameUnicode.
        return "INSERT OR REPLACE INTO `Contact` (`id`,`contactId`,`name`,`favorite`,`isChecked`,`nameUnicode`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        stmt.bindLong(1, value.getId());
        // Null strings are bound as SQL NULL rather than passed to bindString.
        if (value.getContactId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContactId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getFavorite());
        final int _tmp;
        // The boolean is stored as 1 or 0; readers turn any non-zero value back into true.
        _tmp = value.isChecked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getNameUnicode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNameUnicode());
        }
      }
    };
    // Deletes match on id alone, so the other fields of the passed Contact are not checked.
    this.__deletionAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Contact` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // Sets every column, including id, and binds the same id again as the WHERE key at index
        // 7; OR REPLACE removes a row that the update would collide with on a constraint.
        return "UPDATE OR REPLACE `Contact` SET `id` = ?,`contactId` = ?,`name` = ?,`favorite` = ?,`isChecked` = ?,`nameUnicode` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        stmt.bindLong(1, value.getId());
        if (value.getContactId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContactId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getFavorite());
        final int _tmp;
        _tmp = value.isChecked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getNameUnicode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNameUnicode());
        }
        stmt.bindLong(7, value.getId());
      }
    };
    // One compiled statement shared across calls; deleteAll acquires it and must release it
    // afterwards.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Contact";
      }
    };
  }

  @Override
  public long insert(final Contact t) {
    // Room's check that this blocking call is not made inside a suspending transaction; every
    // write below starts the same way.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the stored row; under OR REPLACE, that is the id of the row that
      // replaced any conflicting one.
      long _result = __insertionAdapterOfContact.insertAndReturnId(t);
      // Marking success before endTransaction commits; if the adapter throws, endTransaction in
      // finally runs without it and the insert is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows share one transaction, so a failure on any element rolls back the whole list; ids
      // come back in list order.
      long[] _result = __insertionAdapterOfContact.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Contact t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows that handle returns is discarded; a Contact with no matching id
      // deletes nothing.
      __deletionAdapterOfContact.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfContact.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same as the List overload; these overloads differ only in the parameter type they accept.
  @Override
  public void delete(final ArrayList<Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfContact.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfContact.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Contact t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A Contact whose id matches no row updates nothing and raises no error.
      __updateAdapterOfContact.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfContact.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, after
    // endTransaction, so it is handed back for reuse even when the delete fails.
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

  // A null contactId binds NULL, and contactId=NULL is never true in SQL, so the result is then
  // null; with several matches, only the first row is mapped.
  @Override
  public Contact getContact(final String contactId) {
    final String _sql = "SELECT * FROM Contact WHERE contactId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (contactId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contactId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if the column is missing from the result, so a schema mismatch fails
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfIsChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "isChecked");
      final int _cursorIndexOfNameUnicode = CursorUtil.getColumnIndexOrThrow(_cursor, "nameUnicode");
      final Contact _result;
      // No matching row gives null rather than an empty Contact.
      if(_cursor.moveToFirst()) {
        _result = new Contact();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setContactId(_cursor.getString(_cursorIndexOfContactId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsChecked);
        _result.setChecked(_tmp != 0);
        _result.setNameUnicode(_cursor.getString(_cursorIndexOfNameUnicode));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and query are freed in finally even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Contact> getAllContact() {
    final String _sql = "SELECT * FROM Contact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfIsChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "isChecked");
      final int _cursorIndexOfNameUnicode = CursorUtil.getColumnIndexOrThrow(_cursor, "nameUnicode");
      // Sized from the row count; an empty table returns an empty list, never null.
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Contact _item;
        _item = new Contact();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setContactId(_cursor.getString(_cursorIndexOfContactId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsChecked);
        _item.setChecked(_tmp != 0);
        _item.setNameUnicode(_cursor.getString(_cursorIndexOfNameUnicode));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
