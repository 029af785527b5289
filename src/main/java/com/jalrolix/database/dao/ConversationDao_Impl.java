/*
 * Maps Conversation objects to and from rows of the `Conversation` SQLite table through Room, for
 * single and bulk insert, update, delete, unread-count changes and lookups. The constructor builds
 * one insertion adapter, two adapters that key on `id` (delete and update) and three reusable
 * fixed statements, all bound to the same RoomDatabase. Every write checks Room's
 * suspending-transaction guard, then runs inside begin/setTransactionSuccessful/endTransaction, so
 * a failing statement rolls back because the success flag is never set. Single-row lookups copy
 * all 21 columns onto a new Conversation and close the cursor themselves, while the two
 * Cursor-returning queries hand an open cursor to the caller.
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

import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.converter.ListStringConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Room DAO implementation for Conversation rows; all SQL runs on the one RoomDatabase passed to
 * the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl extends ConversationDao {
    // Database shared by every adapter and statement below; it supplies the transactions and
    // compiles the statements.
    private final RoomDatabase __db;

    // Writes whole Conversation rows with INSERT OR REPLACE; its 21 bind positions follow the
    // column list in its query.
    private final EntityInsertionAdapter<Conversation> __insertionAdapterOfConversation;

    // Deletes by `id` alone, so only that property of the passed Conversation matters.
    private final EntityDeletionOrUpdateAdapter<Conversation> __deletionAdapterOfConversation;

    // Rewrites every column of the row whose `id` matches, using 21 bindings plus a 22nd for the
    // WHERE clause.
    private final EntityDeletionOrUpdateAdapter<Conversation> __updateAdapterOfConversation;

    // Reusable statement with no parameters; acquire it before use and release it afterwards so
    // later calls can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Reusable statement with two parameters: the new unread count first, then the row id.
    private final SharedSQLiteStatement __preparedStmtOfUpdateUnreadConversation;

    // Reusable statement with no parameters that sets every row's unread count to zero.
    private final SharedSQLiteStatement __preparedStmtOfSetReadAll;

    // All adapters and statements are created here but only compiled when first used; a maintainer
    // who adds or renames a column must change the column list, the bind positions and the
    // read-back code together.
    public ConversationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfConversation = new EntityInsertionAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes an insert over an existing key replace that row instead of
                // failing. nullif(?, 0) turns an id of 0 into NULL, so the row can be written
                // without a caller-chosen id; any other id is stored as given.
                return "INSERT OR REPLACE INTO `Conversation` (`type`,`id`,`messageUnread`,`draftMessage`,`groupName`,`timeUpdate`,`groupType`,`avatar`,`conversationKey`,`members`,`admins`,`owner`,`groupClass`,`joined`,`privateThread`,`role`,`timeSendMessageWasSeenNewest`,`packIdMessageWasSeenNewest`,`state`,`jsonData`,`permissionsGroup`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // Bind positions must follow the column order in createQuery: type is 1, id is 2,
                // and so on up to permissionsGroup at 21.
                stmt.bindLong(1, value.getType());
                // This value feeds the nullif(?, 0) placeholder, so 0 reaches the table as NULL
                // rather than 0.
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getMessageUnread());
                // Nullable strings need bindNull because the statement cannot bind a null string;
                // the same pattern repeats for every text column.
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDraftMessage());
                }
                if (value.getGroupName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getGroupName());
                }
                stmt.bindLong(6, value.getTimeUpdate());
                stmt.bindLong(7, value.getGroupType());
                if (value.getAvatar() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getAvatar());
                }
                // conversationKey is read as a public field, not through a getter, unlike the
                // other properties.
                if (value.conversationKey == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.conversationKey);
                }
                final String _tmp;
                // The member list is stored as one text value made by ListStringConverter; when
                // the converter returns null the column is written as NULL.
                _tmp = ListStringConverter.toString(value.getMembers());
                if (_tmp == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = ListStringConverter.toString(value.getAdmins());
                if (_tmp_1 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_1);
                }
                if (value.getOwner() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getOwner());
                }
                stmt.bindLong(13, value.getGroupClass());
                final int _tmp_2;
                // SQLite has no boolean type, so joined is stored as 1 for true and 0 for false,
                // and the lookups read any non-zero value back as true.
                _tmp_2 = value.getJoined()?1:0;
                stmt.bindLong(14, _tmp_2);
                stmt.bindLong(15, value.getPrivateThread());
                stmt.bindLong(16, value.getRole());
                stmt.bindLong(17, value.getTimeSendMessageWasSeenNewest());
                if (value.getPackIdMessageWasSeenNewest() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getPackIdMessageWasSeenNewest());
                }
                stmt.bindLong(19, value.getState());
                if (value.getJsonData() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getJsonData());
                }
                if (value.getPermissionsGroup() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getPermissionsGroup());
                }
            }
        };
        // Deletion binds only the id, so a Conversation with matching id but stale other fields
        // still removes the row.
        this.__deletionAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Conversation` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // Position 1 is the only placeholder in the DELETE statement.
                stmt.bindLong(1, value.getId());
            }
        };
        // Update adapter; it binds the same 21 values as the insert, in the same order, then the
        // id again for the WHERE clause.
        this.__updateAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means that if the new values clash with another row on a unique
                // constraint, that other row is removed rather than the update failing. Unlike the
                // insert, id is bound directly with no nullif.
                return "UPDATE OR REPLACE `Conversation` SET `type` = ?,`id` = ?,`messageUnread` = ?,`draftMessage` = ?,`groupName` = ?,`timeUpdate` = ?,`groupType` = ?,`avatar` = ?,`conversationKey` = ?,`members` = ?,`admins` = ?,`owner` = ?,`groupClass` = ?,`joined` = ?,`privateThread` = ?,`role` = ?,`timeSendMessageWasSeenNewest` = ?,`packIdMessageWasSeenNewest` = ?,`state` = ?,`jsonData` = ?,`permissionsGroup` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // Positions 1 to 21 match the SET list in createQuery; they must stay in step with
                // it and with the insert binding above.
                stmt.bindLong(1, value.getType());
                stmt.bindLong(2, value.getId());
                stmt.bindLong(3, value.getMessageUnread());
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDraftMessage());
                }
                if (value.getGroupName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getGroupName());
                }
                stmt.bindLong(6, value.getTimeUpdate());
                stmt.bindLong(7, value.getGroupType());
                if (value.getAvatar() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getAvatar());
                }
                if (value.conversationKey == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.conversationKey);
                }
                final String _tmp;
                _tmp = ListStringConverter.toString(value.getMembers());
                if (_tmp == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp);
                }
                final String _tmp_1;
                _tmp_1 = ListStringConverter.toString(value.getAdmins());
                if (_tmp_1 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_1);
                }
                if (value.getOwner() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getOwner());
                }
                stmt.bindLong(13, value.getGroupClass());
                final int _tmp_2;
                _tmp_2 = value.getJoined()?1:0;
                stmt.bindLong(14, _tmp_2);
                stmt.bindLong(15, value.getPrivateThread());
                stmt.bindLong(16, value.getRole());
                stmt.bindLong(17, value.getTimeSendMessageWasSeenNewest());
                if (value.getPackIdMessageWasSeenNewest() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getPackIdMessageWasSeenNewest());
                }
                stmt.bindLong(19, value.getState());
                if (value.getJsonData() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getJsonData());
                }
                if (value.getPermissionsGroup() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getPermissionsGroup());
                }
                // Position 22 is the WHERE `id` = ? parameter; since position 2 sets id to the
                // same value, the row keeps its key.
                stmt.bindLong(22, value.getId());
            }
        };
        // Deletes every row; the statement is shared, so concurrent callers each get their own
        // copy through acquire.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Conversation";
                return _query;
            }
        };
        // Bound per call in updateUnreadConversation: position 1 is messageUnread, position 2 the
        // id.
        this.__preparedStmtOfUpdateUnreadConversation = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Conversation SET messageUnread =? WHERE id =?";
                return _query;
            }
        };
        // Marks every conversation read by zeroing messageUnread on every row, whatever its value
        // was.
        this.__preparedStmtOfSetReadAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Conversation SET messageUnread = 0";
                return _query;
            }
        };
    }

    // Returns the row id SQLite reports for the written row; when an id of 0 was passed, this is
    // how the caller learns the stored key.
    @Override
    public long insert(final Conversation conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If this throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the insert back.
            final long _result = __insertionAdapterOfConversation.insertAndReturnId(conversation);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // All rows are written in one transaction, so either the whole list is stored or, on an
    // exception, none of it is.
    @Override
    public long[] insert(final List<? extends Conversation> conversations) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The returned array holds one row id per input element, in list order; for example a
            // list of 3 gives an array of length 3.
            final long[] _result = __insertionAdapterOfConversation.insertAndReturnIdsArray(conversations);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Removes the row whose id equals conversation's id; a missing row is not an error, nothing is
    // deleted.
    @Override
    public void delete(final Conversation conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the DELETE once with this object's id bound at position 1.
            __deletionAdapterOfConversation.handle(conversation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Each element's id is deleted in turn inside one transaction, so a failure part way leaves
    // the table unchanged.
    @Override
    public void delete(final List<? extends Conversation> conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfConversation.handleMultiple(conversation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Same behavior as the List overload, taking an ArrayList of exact Conversation type.
    @Override
    public void delete(final ArrayList<Conversation> conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfConversation.handleMultiple(conversation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Same behavior as the List overloads, for any Collection; each element is deleted by its id.
    @Override
    public void delete(final Collection<Conversation> conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfConversation.handleMultiple(conversation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Rewrites all stored columns of the row with this id; if no row has that id, nothing changes
    // and no row is added.
    @Override
    public void update(final Conversation conversation) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds all 22 positions from this object and runs the UPDATE once.
            __updateAdapterOfConversation.handle(conversation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Each element is updated by its own id inside one shared transaction, so the whole batch
    // commits or rolls back together.
    @Override
    public void update(final List<? extends Conversation> conversations) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfConversation.handleMultiple(conversations);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Empties the table in one statement inside a transaction.
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts and released in finally, after
        // endTransaction, so it returns to the shared slot even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release must follow every acquire; skipping it would force later calls to compile a
            // new statement.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Sets the unread count of one conversation; if no row has this id the update changes nothing.
    @Override
    public void updateUnreadConversation(final int messageUnread, final long id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnreadConversation.acquire();
        int _argIndex = 1;
        // Binding happens on the acquired statement before the transaction; position 1 is the
        // count, position 2 the id, matching the order in the SQL.
        _stmt.bindLong(_argIndex, messageUnread);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // The transaction wraps only the execution; the binding above cannot change the table.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateUnreadConversation.release(_stmt);
        }
    }

    // Zeroes every unread count, so getTotalUnreadMessage returns 0 afterwards.
    @Override
    public void setReadAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetReadAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfSetReadAll.release(_stmt);
        }
    }

    // Returns an open Cursor over conversations, newest timeUpdate first, skipping the first
    // offset rows; the caller owns the cursor and must close it.
    @Override
    public Cursor getConversations(int offset) {
        // In SQLite, LIMIT -1 means no row limit, which allows OFFSET on its own. For example,
        // offset 20 skips the 20 most recently updated rows and returns all the rest.
        final String _sql = "SELECT * FROM Conversation ORDER BY timeUpdate DESC LIMIT -1  OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, offset);
        // The cursor is returned unread, so the column-to-field mapping is left to the caller.
        return __db.query(_statement);
    }

    // Finds one conversation by its conversationKey column and returns null when no row matches.
    @Override
    public Conversation getConversation(final String conversationKey) {
        final String _sql = "SELECT * FROM Conversation WHERE conversationKey =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null key is bound as SQL NULL; in SQL, `conversationKey = NULL` is never true, so a
        // null key always returns null.
        if (conversationKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, conversationKey);
        }
        __db.assertNotSuspendingTransaction();
        // Runs the query on the calling thread; the cursor and statement are released in the
        // finally block below whatever happens.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name rather than position, so an unexpected order in SELECT
            // * still maps correctly; a missing column throws here before any row is read.
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessageUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUnread");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draftMessage");
            final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
            final int _cursorIndexOfTimeUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUpdate");
            final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupType");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
            final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
            final int _cursorIndexOfMembers = CursorUtil.getColumnIndexOrThrow(_cursor, "members");
            final int _cursorIndexOfAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "admins");
            final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfGroupClass = CursorUtil.getColumnIndexOrThrow(_cursor, "groupClass");
            final int _cursorIndexOfJoined = CursorUtil.getColumnIndexOrThrow(_cursor, "joined");
            final int _cursorIndexOfPrivateThread = CursorUtil.getColumnIndexOrThrow(_cursor, "privateThread");
            final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
            final int _cursorIndexOfTimeSendMessageWasSeenNewest = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSendMessageWasSeenNewest");
            final int _cursorIndexOfPackIdMessageWasSeenNewest = CursorUtil.getColumnIndexOrThrow(_cursor, "packIdMessageWasSeenNewest");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
            final int _cursorIndexOfPermissionsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionsGroup");
            final Conversation _result;
            // Only the first row is read; if several rows share the key, the rest are ignored.
            if(_cursor.moveToFirst()) {
                _result = new Conversation();
                _result.setType(_cursor.getInt(_cursorIndexOfType));
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpMessageUnread;
                _tmpMessageUnread = _cursor.getInt(_cursorIndexOfMessageUnread);
                _result.setMessageUnread(_tmpMessageUnread);
                final String _tmpDraftMessage;
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                _result.setDraftMessage(_tmpDraftMessage);
                final String _tmpGroupName;
                _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
                _result.setGroupName(_tmpGroupName);
                final long _tmpTimeUpdate;
                _tmpTimeUpdate = _cursor.getLong(_cursorIndexOfTimeUpdate);
                _result.setTimeUpdate(_tmpTimeUpdate);
                final int _tmpGroupType;
                _tmpGroupType = _cursor.getInt(_cursorIndexOfGroupType);
                _result.setGroupType(_tmpGroupType);
                final String _tmpAvatar;
                _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
                _result.setAvatar(_tmpAvatar);
                final String _tmpConversationKey;
                _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
                // Assigned as a field directly, matching how the adapters read it.
                _result.conversationKey = _tmpConversationKey;
                final List<String> _tmpMembers;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMembers);
                // ListStringConverter turns the stored text back into a List; what it returns for
                // a NULL column is up to that converter.
                _tmpMembers = ListStringConverter.toList(_tmp);
                _result.setMembers(_tmpMembers);
                final List<String> _tmpAdmins;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfAdmins);
                _tmpAdmins = ListStringConverter.toList(_tmp_1);
                _result.setAdmins(_tmpAdmins);
                final String _tmpOwner;
                _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
                _result.setOwner(_tmpOwner);
                final int _tmpGroupClass;
                _tmpGroupClass = _cursor.getInt(_cursorIndexOfGroupClass);
                _result.setGroupClass(_tmpGroupClass);
                final boolean _tmpJoined;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfJoined);
                // Any non-zero stored value reads as joined, mirroring the 1/0 written by the
                // adapters.
                _tmpJoined = _tmp_2 != 0;
                _result.setJoined(_tmpJoined);
                final int _tmpPrivateThread;
                _tmpPrivateThread = _cursor.getInt(_cursorIndexOfPrivateThread);
                _result.setPrivateThread(_tmpPrivateThread);
                final int _tmpRole;
                _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                _result.setRole(_tmpRole);
                final long _tmpTimeSendMessageWasSeenNewest;
                _tmpTimeSendMessageWasSeenNewest = _cursor.getLong(_cursorIndexOfTimeSendMessageWasSeenNewest);
                _result.setTimeSendMessageWasSeenNewest(_tmpTimeSendMessageWasSeenNewest);
                final String _tmpPackIdMessageWasSeenNewest;
                _tmpPackIdMessageWasSeenNewest = _cursor.getString(_cursorIndexOfPackIdMessageWasSeenNewest);
                _result.setPackIdMessageWasSeenNewest(_tmpPackIdMessageWasSeenNewest);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                _result.setState(_tmpState);
                final String _tmpJsonData;
                _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
                _result.setJsonData(_tmpJsonData);
                final String _tmpPermissionsGroup;
                _tmpPermissionsGroup = _cursor.getString(_cursorIndexOfPermissionsGroup);
                _result.setPermissionsGroup(_tmpPermissionsGroup);
            } else {
                // No matching row yields null rather than an empty Conversation, so callers must
                // null-check.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if a column lookup or setter
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Same column mapping as the key lookup, but matches on id; returns null when no row has that
    // id.
    @Override
    public Conversation getConversation(final long threadId) {
        final String _sql = "SELECT * FROM Conversation WHERE id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The id is bound as a long with no nullif, so 0 only matches a row stored with id 0.
        _statement.bindLong(_argIndex, threadId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessageUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUnread");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draftMessage");
            final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
            final int _cursorIndexOfTimeUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "timeUpdate");
            final int _cursorIndexOfGroupType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupType");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
            final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
            final int _cursorIndexOfMembers = CursorUtil.getColumnIndexOrThrow(_cursor, "members");
            final int _cursorIndexOfAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "admins");
            final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
            final int _cursorIndexOfGroupClass = CursorUtil.getColumnIndexOrThrow(_cursor, "groupClass");
            final int _cursorIndexOfJoined = CursorUtil.getColumnIndexOrThrow(_cursor, "joined");
            final int _cursorIndexOfPrivateThread = CursorUtil.getColumnIndexOrThrow(_cursor, "privateThread");
            final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
            final int _cursorIndexOfTimeSendMessageWasSeenNewest = CursorUtil.getColumnIndexOrThrow(_cursor, "timeSendMessageWasSeenNewest");
            final int _cursorIndexOfPackIdMessageWasSeenNewest = CursorUtil.getColumnIndexOrThrow(_cursor, "packIdMessageWasSeenNewest");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
            final int _cursorIndexOfPermissionsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionsGroup");
            final Conversation _result;
            if(_cursor.moveToFirst()) {
                _result = new Conversation();
                _result.setType(_cursor.getInt(_cursorIndexOfType));
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpMessageUnread;
                _tmpMessageUnread = _cursor.getInt(_cursorIndexOfMessageUnread);
                _result.setMessageUnread(_tmpMessageUnread);
                final String _tmpDraftMessage;
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                _result.setDraftMessage(_tmpDraftMessage);
                final String _tmpGroupName;
                _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
                _result.setGroupName(_tmpGroupName);
                final long _tmpTimeUpdate;
                _tmpTimeUpdate = _cursor.getLong(_cursorIndexOfTimeUpdate);
                _result.setTimeUpdate(_tmpTimeUpdate);
                final int _tmpGroupType;
                _tmpGroupType = _cursor.getInt(_cursorIndexOfGroupType);
                _result.setGroupType(_tmpGroupType);
                final String _tmpAvatar;
                _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
                _result.setAvatar(_tmpAvatar);
                final String _tmpConversationKey;
                _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
                _result.conversationKey = _tmpConversationKey;
                final List<String> _tmpMembers;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMembers);
                _tmpMembers = ListStringConverter.toList(_tmp);
                _result.setMembers(_tmpMembers);
                final List<String> _tmpAdmins;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfAdmins);
                _tmpAdmins = ListStringConverter.toList(_tmp_1);
                _result.setAdmins(_tmpAdmins);
                final String _tmpOwner;
                _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
                _result.setOwner(_tmpOwner);
                final int _tmpGroupClass;
                _tmpGroupClass = _cursor.getInt(_cursorIndexOfGroupClass);
                _result.setGroupClass(_tmpGroupClass);
                final boolean _tmpJoined;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfJoined);
                _tmpJoined = _tmp_2 != 0;
                _result.setJoined(_tmpJoined);
                final int _tmpPrivateThread;
                _tmpPrivateThread = _cursor.getInt(_cursorIndexOfPrivateThread);
                _result.setPrivateThread(_tmpPrivateThread);
                final int _tmpRole;
                _tmpRole = _cursor.getInt(_cursorIndexOfRole);
                _result.setRole(_tmpRole);
                final long _tmpTimeSendMessageWasSeenNewest;
                _tmpTimeSendMessageWasSeenNewest = _cursor.getLong(_cursorIndexOfTimeSendMessageWasSeenNewest);
                _result.setTimeSendMessageWasSeenNewest(_tmpTimeSendMessageWasSeenNewest);
                final String _tmpPackIdMessageWasSeenNewest;
                _tmpPackIdMessageWasSeenNewest = _cursor.getString(_cursorIndexOfPackIdMessageWasSeenNewest);
                _result.setPackIdMessageWasSeenNewest(_tmpPackIdMessageWasSeenNewest);
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                _result.setState(_tmpState);
                final String _tmpJsonData;
                _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
                _result.setJsonData(_tmpJsonData);
                final String _tmpPermissionsGroup;
                _tmpPermissionsGroup = _cursor.getString(_cursorIndexOfPermissionsGroup);
                _result.setPermissionsGroup(_tmpPermissionsGroup);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an open Cursor over rows whose type is 0, 1 or 4, oldest timeUpdate first; the
    // caller must close it.
    @Override
    public Cursor getConversationBackup() {
        final String _sql = "SELECT * FROM Conversation WHERE type IN (0, 1, 4) ORDER BY timeUpdate ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The query is returned without being read here, so the caller walks every matching row.
        return __db.query(_statement);
    }

    // Sums the unread counts of all conversations that have any; for example rows with 3, 0 and 5
    // give 8.
    @Override
    public int getTotalUnreadMessage() {
        // The WHERE clause drops zero and negative counts, so a negative value cannot reduce the
        // total. With no matching row, SUM gives NULL rather than 0.
        final String _sql = "SELECT SUM(messageUnread) FROM Conversation WHERE messageUnread > 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // An aggregate query always returns exactly one row, so the value comes from column 0
            // of that row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Deletes every row whose id is in the list, with a statement built for the list's exact size.
    @Override
    public void deleteConversations(final List<Long> listThreadId) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Conversation WHERE id in (");
        final int _inputSize = listThreadId.size();
        // One placeholder is added per element; for example 3 ids give "id in (?,?,?)".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Placeholders are numbered from 1 in list order; a null element is bound as NULL, which
        // matches no row.
        for (Long _item : listThreadId) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The statement is compiled fresh for each call and not shared, so it needs no release.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Sets the same unread count on every row whose id is in the list; ids with no row are
    // ignored.
    @Override
    public void updateListUnread(final int messageUnread, final List<Long> listThreadId) {
        __db.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE Conversation SET messageUnread =");
        // This placeholder is position 1 and holds the new count, so the id placeholders start at
        // position 2.
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE id IN (");
        final int _inputSize = listThreadId.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, messageUnread);
        // For example count 0 and ids [7, 9] bind 0 at position 1, 7 at position 2 and 9 at
        // position 3.
        _argIndex = 2;
        for (Long _item : listThreadId) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The update runs in one transaction, so all listed rows change together or none do.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
