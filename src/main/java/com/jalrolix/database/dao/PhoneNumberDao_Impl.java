/*
 * Stores and reads PhoneNumber records in the SQLite table `PhoneNumber` through Room, mapping 23
 * entity properties to columns in one fixed order. The constructor builds an insertion adapter, a
 * deletion adapter, an update adapter and three reusable shared statements, all tied to the one
 * RoomDatabase kept in __db. Each write method opens a transaction, runs one of these, marks
 * success and ends the transaction in a finally block. Three of the four read methods bind
 * arguments to a pooled RoomSQLiteQuery, copy every column of each cursor row into a new
 * PhoneNumber through its setters, then close the cursor and release the query; getAllPhoneNumber
 * instead hands its cursor to the caller.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalrolix.database.entity.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the abstract methods of PhoneNumberDao; every method works against the same database
 * instance passed to the constructor.
 */
public final class PhoneNumberDao_Impl extends PhoneNumberDao {
  /**
   * The single database that all adapters and shared statements compile against, and on which
   * every transaction here is begun and ended.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole rows with INSERT OR REPLACE, so a row that breaks a uniqueness constraint is
   * dropped and the new values take its place instead of the insert failing.
   */
  private final EntityInsertionAdapter<PhoneNumber> __insertionAdapterOfPhoneNumber;

  /**
   * Deletes rows by id alone; no other property of the passed object affects which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter<PhoneNumber> __deletionAdapterOfPhoneNumber;

  /**
   * Rewrites every column of the row matched by id, using UPDATE OR REPLACE so a constraint
   * conflict replaces the other row rather than aborting.
   */
  private final EntityDeletionOrUpdateAdapter<PhoneNumber> __updateAdapterOfPhoneNumber;

  /**
   * Shared statements compile their SQL once and hand the same statement out on acquire, so each
   * acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhoneNumbersByContactId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAllAddRoster;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PhoneNumberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhoneNumber = new EntityInsertionAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL before it is stored, while any other id is
        // written as given; for example id 0 is stored as NULL and id 42 as 42. The 23
        // placeholders must stay in the same order as the bind calls below.
        return "INSERT OR REPLACE INTO `PhoneNumber` (`jidNumber`,`id`,`contactId`,`name`,`nameUnicode`,`favorite`,`status`,`lastChangeAvatar`,`gender`,`birthDay`,`state`,`isContact`,`nickName`,`avatarVerify`,`statePresence`,`avatarLocal`,`avatarName`,`rawNumber`,`birthdayString`,`addRoster`,`operator`,`isUsingDesktop`,`preKey`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        // Positions are 1-based and follow the column list in createQuery; each nullable string
        // property is bound as NULL rather than skipped, so a null field clears the column.
        if (value.getJidNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJidNumber());
        }
        // Bound as a plain long; the 0 to NULL conversion happens in the SQL, not here.
        stmt.bindLong(2, value.getId());
        if (value.getContactId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContactId());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNameUnicode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNameUnicode());
        }
        // Numeric properties are bound directly and have no null case.
        stmt.bindLong(6, value.getFavorite());
        if (value.getStatus() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStatus());
        }
        if (value.getLastChangeAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLastChangeAvatar());
        }
        stmt.bindLong(9, value.getGender());
        stmt.bindLong(10, value.getBirthDay());
        stmt.bindLong(11, value.getState());
        final int _tmp;
        // Booleans are stored as 1 or 0, which the read methods turn back with a non-zero test.
        _tmp = value.isContact() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getNickName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNickName());
        }
        if (value.getAvatarVerify() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAvatarVerify());
        }
        stmt.bindLong(15, value.getStatePresence());
        if (value.getAvatarLocal() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAvatarLocal());
        }
        if (value.getAvatarName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAvatarName());
        }
        if (value.getRawNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getRawNumber());
        }
        if (value.getBirthdayString() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBirthdayString());
        }
        stmt.bindLong(20, value.getAddRoster());
        if (value.getOperator() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOperator());
        }
        final int _tmp_1;
        // Same 1 or 0 encoding as isContact, at position 22.
        _tmp_1 = value.isUsingDesktop() ? 1 : 0;
        stmt.bindLong(22, _tmp_1);
        if (value.getPreKey() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getPreKey());
        }
      }
    };
    this.__deletionAdapterOfPhoneNumber = new EntityDeletionOrUpdateAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        // A PhoneNumber whose id matches no row deletes nothing and raises no error.
        return "DELETE FROM `PhoneNumber` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        // Only the id is bound, so this one placeholder must match the single ? in the DELETE.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPhoneNumber = new EntityDeletionOrUpdateAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        // The SET list writes id as well, but position 24 binds the same id for the WHERE clause,
        // so the matched row keeps its key while all 23 columns are overwritten, including turning
        // columns to NULL for null fields.
        return "UPDATE OR REPLACE `PhoneNumber` SET `jidNumber` = ?,`id` = ?,`contactId` = ?,`name` = ?,`nameUnicode` = ?,`favorite` = ?,`status` = ?,`lastChangeAvatar` = ?,`gender` = ?,`birthDay` = ?,`state` = ?,`isContact` = ?,`nickName` = ?,`avatarVerify` = ?,`statePresence` = ?,`avatarLocal` = ?,`avatarName` = ?,`rawNumber` = ?,`birthdayString` = ?,`addRoster` = ?,`operator` = ?,`isUsingDesktop` = ?,`preKey` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        // Positions 1 to 23 mirror the insertion binding exactly; a change to one column order
        // must be made in both adapters and in the three read mappings.
        if (value.getJidNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getJidNumber());
        }
        stmt.bindLong(2, value.getId());
        if (value.getContactId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContactId());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getNameUnicode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNameUnicode());
        }
        stmt.bindLong(6, value.getFavorite());
        if (value.getStatus() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStatus());
        }
        if (value.getLastChangeAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLastChangeAvatar());
        }
        stmt.bindLong(9, value.getGender());
        stmt.bindLong(10, value.getBirthDay());
        stmt.bindLong(11, value.getState());
        // Booleans again stored as 1 or 0 so reads decode them the same way as inserted rows.
        final int _tmp;
        _tmp = value.isContact() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getNickName() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getNickName());
        }
        if (value.getAvatarVerify() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAvatarVerify());
        }
        stmt.bindLong(15, value.getStatePresence());
        if (value.getAvatarLocal() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAvatarLocal());
        }
        if (value.getAvatarName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAvatarName());
        }
        if (value.getRawNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getRawNumber());
        }
        if (value.getBirthdayString() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBirthdayString());
        }
        stmt.bindLong(20, value.getAddRoster());
        if (value.getOperator() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOperator());
        }
        final int _tmp_1;
        _tmp_1 = value.isUsingDesktop() ? 1 : 0;
        stmt.bindLong(22, _tmp_1);
        if (value.getPreKey() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getPreKey());
        }
        // The 24th placeholder is the WHERE id; since it equals the value set at position 2, an
        // update cannot move a row to a different id.
        stmt.bindLong(24, value.getId());
      }
    };
    this.__preparedStmtOfDeletePhoneNumbersByContactId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With a null contactId the bound NULL makes `contactId = NULL` never true in SQL, so the
        // call deletes no rows.
        final String _query = "DELETE FROM PhoneNumber WHERE contactId =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllAddRoster = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every row as addRoster 1; getPhoneNumbersUnSendRoster selects rows where addRoster
        // is 0, so after this it returns an empty list until new rows with 0 are written.
        final String _query = "UPDATE PhoneNumber SET addRoster = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row and takes no arguments, so the shared statement needs no binding
        // between uses.
        final String _query = "DELETE FROM PhoneNumber";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PhoneNumber t) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // runs before beginTransaction so the check sees the caller's state.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row, including when OR REPLACE
      // removed an older conflicting row first.
      long _result = __insertionAdapterOfPhoneNumber.insertAndReturnId(t);
      // Only when this runs does endTransaction commit; if the adapter throws, the finally block
      // ends the transaction without it and the insert is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends PhoneNumber> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One id per element in list order, all inside one transaction, so a failure part-way leaves
      // none of the list inserted; an empty list yields an empty array.
      long[] _result = __insertionAdapterOfPhoneNumber.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PhoneNumber t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count returned by handle is ignored, so callers cannot tell whether a row
      // was removed.
      __deletionAdapterOfPhoneNumber.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends PhoneNumber> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per element; the surrounding transaction makes the
      // whole list succeed or roll back together.
      __deletionAdapterOfPhoneNumber.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The three bulk delete overloads have the same body; Java picks the most specific parameter
   * type at the call site, so an ArrayList argument runs this one.
   */
  @Override
  public void delete(final ArrayList<PhoneNumber> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhoneNumber.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reached for Collection arguments that are not Lists, such as sets; behaviour matches the other
   * overloads.
   */
  @Override
  public void delete(final Collection<PhoneNumber> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhoneNumber.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PhoneNumber t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An object whose id matches no row changes nothing, and no insert happens as a fallback.
      __updateAdapterOfPhoneNumber.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends PhoneNumber> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is updated inside one transaction, so an exception on any element rolls back
      // the earlier ones as well.
      __updateAdapterOfPhoneNumber.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePhoneNumbersByContactId(final String contactId) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction starts; the statement is released in finally only
    // after endTransaction, so it is returned for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhoneNumbersByContactId.acquire();
    int _argIndex = 1;
    // Bound as NULL rather than failing, which by SQL comparison rules matches no row.
    if (contactId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, contactId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the statement so the next acquire can reuse it; skipping this makes later acquires
      // compile a new statement each time.
      __preparedStmtOfDeletePhoneNumbersByContactId.release(_stmt);
    }
  }

  @Override
  public void updateAllAddRoster() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllAddRoster.acquire();
    __db.beginTransaction();
    try {
      // The count of updated rows is discarded, so this reports nothing about how many rows
      // changed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllAddRoster.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Runs inside a transaction like the other writes, so a failure leaves the table unchanged.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Cursor getAllPhoneNumber() {
    // Returns the live cursor, which the caller must close; rows come ordered by nameUnicode
    // ascending, and in SQLite rows with NULL nameUnicode sort first.
    final String _sql = "SELECT * FROM PhoneNumber ORDER BY nameUnicode ASC";
    // Zero bound arguments, so the pooled query needs no binding before it runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.query(_statement);
  }

  @Override
  public List<PhoneNumber> getPhoneNumbers(final int isContact) {
    // Compares against the stored 1 or 0: passing 1 returns rows saved with isContact true, 0
    // returns the rest, and any other value returns an empty list because this class only writes 1
    // or 0.
    final String _sql = "SELECT * FROM PhoneNumber WHERE isContact =? ORDER BY nameUnicode ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, isContact);
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor into memory first, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow throws if the
      // table lacks a named column, so renaming a column must be matched here.
      final int _cursorIndexOfJidNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "jidNumber");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameUnicode = CursorUtil.getColumnIndexOrThrow(_cursor, "nameUnicode");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastChangeAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "lastChangeAvatar");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDay");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfContact = CursorUtil.getColumnIndexOrThrow(_cursor, "isContact");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAvatarVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarVerify");
      final int _cursorIndexOfStatePresence = CursorUtil.getColumnIndexOrThrow(_cursor, "statePresence");
      final int _cursorIndexOfAvatarLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarLocal");
      final int _cursorIndexOfAvatarName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarName");
      final int _cursorIndexOfRawNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "rawNumber");
      final int _cursorIndexOfBirthdayString = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdayString");
      final int _cursorIndexOfAddRoster = CursorUtil.getColumnIndexOrThrow(_cursor, "addRoster");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
      final int _cursorIndexOfUsingDesktop = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsingDesktop");
      final int _cursorIndexOfPreKey = CursorUtil.getColumnIndexOrThrow(_cursor, "preKey");
      // Sized from the row count, and an empty result gives an empty list, never null.
      final List<PhoneNumber> _result = new ArrayList<PhoneNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhoneNumber _item;
        _item = new PhoneNumber();
        // getString returns null for NULL columns, while the getInt and getLong calls below read a
        // NULL numeric column back as 0.
        _item.setJidNumber(_cursor.getString(_cursorIndexOfJidNumber));
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setContactId(_cursor.getString(_cursorIndexOfContactId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setNameUnicode(_cursor.getString(_cursorIndexOfNameUnicode));
        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
        _item.setLastChangeAvatar(_cursor.getString(_cursorIndexOfLastChangeAvatar));
        _item.setGender(_cursor.getInt(_cursorIndexOfGender));
        _item.setBirthDay(_cursor.getLong(_cursorIndexOfBirthDay));
        _item.setState(_cursor.getInt(_cursorIndexOfState));
        final boolean _tmpIsContact;
        final int _tmp;
        // Any non-zero value decodes as true, so a stored 2 would read as a contact, matching how
        // 1 is written.
        _tmp = _cursor.getInt(_cursorIndexOfContact);
        _tmpIsContact = _tmp != 0;
        _item.setContact(_tmpIsContact);
        _item.setNickName(_cursor.getString(_cursorIndexOfNickName));
        _item.setAvatarVerify(_cursor.getString(_cursorIndexOfAvatarVerify));
        _item.setStatePresence(_cursor.getInt(_cursorIndexOfStatePresence));
        _item.setAvatarLocal(_cursor.getString(_cursorIndexOfAvatarLocal));
        _item.setAvatarName(_cursor.getString(_cursorIndexOfAvatarName));
        _item.setRawNumber(_cursor.getString(_cursorIndexOfRawNumber));
        _item.setBirthdayString(_cursor.getString(_cursorIndexOfBirthdayString));
        _item.setAddRoster(_cursor.getInt(_cursorIndexOfAddRoster));
        _item.setOperator(_cursor.getString(_cursorIndexOfOperator));
        final boolean _tmpIsUsingDesktop;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUsingDesktop);
        _tmpIsUsingDesktop = _tmp_1 != 0;
        _item.setUsingDesktop(_tmpIsUsingDesktop);
        _item.setPreKey(_cursor.getString(_cursorIndexOfPreKey));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally returns both resources even if a
      // setter throws; the query must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PhoneNumber> getPhoneNumbersUnSendRoster() {
    // Rows whose addRoster is NULL are left out, because NULL = 0 is not true in SQL; the result
    // has no ORDER BY, so row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM PhoneNumber WHERE addRoster = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJidNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "jidNumber");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameUnicode = CursorUtil.getColumnIndexOrThrow(_cursor, "nameUnicode");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastChangeAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "lastChangeAvatar");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDay");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfContact = CursorUtil.getColumnIndexOrThrow(_cursor, "isContact");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAvatarVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarVerify");
      final int _cursorIndexOfStatePresence = CursorUtil.getColumnIndexOrThrow(_cursor, "statePresence");
      final int _cursorIndexOfAvatarLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarLocal");
      final int _cursorIndexOfAvatarName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarName");
      final int _cursorIndexOfRawNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "rawNumber");
      final int _cursorIndexOfBirthdayString = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdayString");
      final int _cursorIndexOfAddRoster = CursorUtil.getColumnIndexOrThrow(_cursor, "addRoster");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
      final int _cursorIndexOfUsingDesktop = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsingDesktop");
      final int _cursorIndexOfPreKey = CursorUtil.getColumnIndexOrThrow(_cursor, "preKey");
      final List<PhoneNumber> _result = new ArrayList<PhoneNumber>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhoneNumber _item;
        _item = new PhoneNumber();
        _item.setJidNumber(_cursor.getString(_cursorIndexOfJidNumber));
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setContactId(_cursor.getString(_cursorIndexOfContactId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setNameUnicode(_cursor.getString(_cursorIndexOfNameUnicode));
        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
        _item.setLastChangeAvatar(_cursor.getString(_cursorIndexOfLastChangeAvatar));
        _item.setGender(_cursor.getInt(_cursorIndexOfGender));
        _item.setBirthDay(_cursor.getLong(_cursorIndexOfBirthDay));
        _item.setState(_cursor.getInt(_cursorIndexOfState));
        final boolean _tmpIsContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfContact);
        _tmpIsContact = _tmp != 0;
        _item.setContact(_tmpIsContact);
        _item.setNickName(_cursor.getString(_cursorIndexOfNickName));
        _item.setAvatarVerify(_cursor.getString(_cursorIndexOfAvatarVerify));
        _item.setStatePresence(_cursor.getInt(_cursorIndexOfStatePresence));
        _item.setAvatarLocal(_cursor.getString(_cursorIndexOfAvatarLocal));
        _item.setAvatarName(_cursor.getString(_cursorIndexOfAvatarName));
        _item.setRawNumber(_cursor.getString(_cursorIndexOfRawNumber));
        _item.setBirthdayString(_cursor.getString(_cursorIndexOfBirthdayString));
        _item.setAddRoster(_cursor.getInt(_cursorIndexOfAddRoster));
        _item.setOperator(_cursor.getString(_cursorIndexOfOperator));
        final boolean _tmpIsUsingDesktop;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUsingDesktop);
        _tmpIsUsingDesktop = _tmp_1 != 0;
        _item.setUsingDesktop(_tmpIsUsingDesktop);
        _item.setPreKey(_cursor.getString(_cursorIndexOfPreKey));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhoneNumber getByNumber(final String number) {
    // Looks up by jidNumber; a null number binds NULL, matches no row and the method returns null.
    final String _sql = "SELECT * FROM PhoneNumber WHERE jidNumber =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfJidNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "jidNumber");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNameUnicode = CursorUtil.getColumnIndexOrThrow(_cursor, "nameUnicode");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastChangeAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "lastChangeAvatar");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDay");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfContact = CursorUtil.getColumnIndexOrThrow(_cursor, "isContact");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAvatarVerify = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarVerify");
      final int _cursorIndexOfStatePresence = CursorUtil.getColumnIndexOrThrow(_cursor, "statePresence");
      final int _cursorIndexOfAvatarLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarLocal");
      final int _cursorIndexOfAvatarName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarName");
      final int _cursorIndexOfRawNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "rawNumber");
      final int _cursorIndexOfBirthdayString = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdayString");
      final int _cursorIndexOfAddRoster = CursorUtil.getColumnIndexOrThrow(_cursor, "addRoster");
      final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
      final int _cursorIndexOfUsingDesktop = CursorUtil.getColumnIndexOrThrow(_cursor, "isUsingDesktop");
      final int _cursorIndexOfPreKey = CursorUtil.getColumnIndexOrThrow(_cursor, "preKey");
      final PhoneNumber _result;
      // Only the first row is mapped, so if several rows share a jidNumber the others are ignored.
      if(_cursor.moveToFirst()) {
        _result = new PhoneNumber();
        _result.setJidNumber(_cursor.getString(_cursorIndexOfJidNumber));
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setContactId(_cursor.getString(_cursorIndexOfContactId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setNameUnicode(_cursor.getString(_cursorIndexOfNameUnicode));
        _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
        _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
        _result.setLastChangeAvatar(_cursor.getString(_cursorIndexOfLastChangeAvatar));
        _result.setGender(_cursor.getInt(_cursorIndexOfGender));
        _result.setBirthDay(_cursor.getLong(_cursorIndexOfBirthDay));
        _result.setState(_cursor.getInt(_cursorIndexOfState));
        final boolean _tmpIsContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfContact);
        _tmpIsContact = _tmp != 0;
        _result.setContact(_tmpIsContact);
        _result.setNickName(_cursor.getString(_cursorIndexOfNickName));
        _result.setAvatarVerify(_cursor.getString(_cursorIndexOfAvatarVerify));
        _result.setStatePresence(_cursor.getInt(_cursorIndexOfStatePresence));
        _result.setAvatarLocal(_cursor.getString(_cursorIndexOfAvatarLocal));
        _result.setAvatarName(_cursor.getString(_cursorIndexOfAvatarName));
        _result.setRawNumber(_cursor.getString(_cursorIndexOfRawNumber));
        _result.setBirthdayString(_cursor.getString(_cursorIndexOfBirthdayString));
        _result.setAddRoster(_cursor.getInt(_cursorIndexOfAddRoster));
        _result.setOperator(_cursor.getString(_cursorIndexOfOperator));
        final boolean _tmpIsUsingDesktop;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUsingDesktop);
        _tmpIsUsingDesktop = _tmp_1 != 0;
        _result.setUsingDesktop(_tmpIsUsingDesktop);
        _result.setPreKey(_cursor.getString(_cursorIndexOfPreKey));
      } else {
        // No matching row gives null rather than an empty PhoneNumber, so callers must check for
        // null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateAddRoster(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    // Builds the SQL at call time because the IN list needs one placeholder per id; for ids [3, 7,
    // 9] the text ends in IN(?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE PhoneNumber SET addRoster = 1 WHERE id IN(");
    // A null list throws here; an empty list produces IN(), which SQLite accepts and which matches
    // no row.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call instead of shared, since the placeholder count changes with the
    // list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binds ids in list order to positions 1 to n; a null element binds NULL, which matches no id.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the execution runs inside the transaction; building and binding happen before it
    // begins.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
