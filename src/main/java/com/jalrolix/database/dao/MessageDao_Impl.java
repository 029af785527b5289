/*
 * Stores, reads and changes chat message rows in the Message table of a Room SQLite database,
 * mapping each row to a Message entity with 29 columns. The constructor builds statement adapters
 * and reusable statements once, and the fixed-SQL writes run through them inside a begin,
 * mark-successful, end transaction. Reads bind arguments to a RoomSQLiteQuery, walk a Cursor and
 * copy every column into a new Message through its setters. Two reads return Flows that Room
 * re-runs when the Message table changes, two return raw Cursors, and the IN-list methods build
 * their SQL text on each call from the list size. The reply and image-list columns pass through
 * converter classes as strings.
 */
package com.jalrolix.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalrolix.database.entity.Message;
import com.jalrolix.database.entity.converter.ImageInformationConverter;
import com.jalrolix.database.entity.converter.ReplyMessageConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements the abstract MessageDao against the single RoomDatabase handed to the constructor.
 * Every method uses that same database object, so they all share its transaction state and its
 * table-change tracking. The two Flow queries rely on that tracking to re-emit after any write
 * made here.
 */
public final class MessageDao_Impl extends MessageDao {
  /**
   * The database every statement runs on. Its beginTransaction and endTransaction pair wraps each
   * write, and its invalidation tracker drives the Flow queries that name the Message table.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement for whole Message rows and the code that binds one
   * entity to it. Both insert overloads use it, and both return the row ids it reports.
   */
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  /**
   * Deletes one row per entity, matching on id alone, so only getId of the passed Message affects
   * which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;

  /**
   * Rewrites every column of the row whose id equals the entity's id, using the entity's field
   * values as they are when the call is made.
   */
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  /**
   * Reusable statement for deleteAll. acquire hands out the shared compiled statement and release
   * gives it back, so each acquire must be matched by a release, as the finally blocks below do.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reusable statement that sets readState to 1 on every row. It has no WHERE clause and no
   * arguments.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetReadAll;

  /**
   * Reusable two-argument statement for updateType. Placeholder 1 is the new messageType and
   * placeholder 2 is the packetId to match.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateType;

  /**
   * Reusable statement that deletes all rows of one conversationId. The table name is written in
   * capitals, which SQLite accepts because it matches table names without regard to case.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessageConversation;

  /**
   * Reusable statement that zeroes the duration column of rows matching both a fileId and a
   * conversationId.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveMessageLastSurvey;

  /**
   * Builds every adapter and shared statement once, each tied to the given database. The anonymous
   * subclasses supply only the SQL text and, for the adapters, the binding code; the Room base
   * classes decide when to compile each statement and when to reuse it.
   */
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insertion adapter: createQuery supplies the SQL, and bind fills its 29 placeholders from one
    // Message in the same order as the column list.
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row clashing with an existing primary or unique key replaces the
        // old row instead of failing the insert. The sixth value, id, passes through nullif(?, 0),
        // so an id of 0 is stored as NULL. When id is an integer primary key, SQLite then assigns
        // a fresh rowid, which insert returns to the caller.
        return "INSERT OR REPLACE INTO `Message` (`senderNumber`,`conversationKey`,`time`,`packetId`,`conversationId`,`id`,`content`,`tagContent`,`fileName`,`filePath`,`directLink`,`videoThumb`,`resendCount`,`fileSize`,`timeEvent`,`messageType`,`readState`,`status`,`callState`,`duration`,`direction`,`fileId`,`ratio`,`jsonData`,`messageEncrypt`,`originPath`,`videoThumbLocal`,`replyMessage`,`listImageInformation`) VALUES (?,?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Placeholder numbers follow createQuery's column list exactly, from 1 for senderNumber to
        // 29 for listImageInformation, so adding or reordering a column means renumbering every
        // later bind. Nullable strings are bound as SQL NULL when absent, because bindString does
        // not accept a null value.
        if (value.getSenderNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSenderNumber());
        }
        if (value.getConversationKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConversationKey());
        }
        // Primitive fields are bound directly. They cannot be null, so time and the other numeric
        // columns never receive NULL from this adapter.
        stmt.bindLong(3, value.getTime());
        if (value.getPacketId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPacketId());
        }
        stmt.bindLong(5, value.getConversationId());
        // Bound even when it is 0. The SQL's nullif then turns that 0 into NULL, as happens when a
        // new Message is inserted before its id has been set.
        stmt.bindLong(6, value.getId());
        if (value.getContent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getContent());
        }
        if (value.getTagContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTagContent());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFilePath());
        }
        if (value.getDirectLink() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDirectLink());
        }
        if (value.getVideoThumb() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVideoThumb());
        }
        // The counters, sizes, times and integer codes from here to placeholder 21 are all bound
        // as 64-bit integers, and int fields are widened to long on the way.
        stmt.bindLong(13, value.getResendCount());
        stmt.bindLong(14, value.getFileSize());
        stmt.bindLong(15, value.getTimeEvent());
        stmt.bindLong(16, value.getMessageType());
        stmt.bindLong(17, value.getReadState());
        stmt.bindLong(18, value.getStatus());
        stmt.bindLong(19, value.getCallState());
        stmt.bindLong(20, value.getDuration());
        stmt.bindLong(21, value.getDirection());
        if (value.getFileId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getFileId());
        }
        // ratio is written as a double. Reads pull it back with getFloat, so a float value
        // survives the round trip: widening a float to double and narrowing it back gives the same
        // float.
        stmt.bindDouble(23, value.getRatio());
        if (value.getJsonData() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getJsonData());
        }
        if (value.getMessageEncrypt() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getMessageEncrypt());
        }
        if (value.getOriginPath() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getOriginPath());
        }
        if (value.getVideoThumbLocal() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getVideoThumbLocal());
        }
        // The reply object is stored as the string ReplyMessageConverter.toString returns. A null
        // string from the converter becomes SQL NULL, and reads reverse the step with
        // toReplyMessage.
        final String _tmp = ReplyMessageConverter.toString(value.getReplyMessage());
        if (_tmp == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, _tmp);
        }
        // The image information list is serialised by ImageInformationConverter.toJson and read
        // back through getListImageInformation. Only the string the converter returns is stored,
        // so the column's content depends entirely on that converter pair.
        final String _tmp_1 = ImageInformationConverter.toJson(value.getListImageInformation());
        if (_tmp_1 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, _tmp_1);
        }
      }
    };
    // Deletion adapter: binds the entity's id to the single placeholder. handle runs it for one
    // entity and handleMultiple runs it once per element, both inside the transaction the calling
    // method opened.
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // A Message whose id matches no row deletes nothing and raises no error. The delete
        // methods below discard the affected-row count that the adapter reports.
        return "DELETE FROM `Message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter: sets every column from the entity and finds the target row by that same
    // entity's id.
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // 30 placeholders: 29 for the SET list in createQuery's column order, plus one for the
        // WHERE id. OR REPLACE means that if the new values clash with a unique key held by
        // another row, SQLite deletes that other row so the update can go through.
        return "UPDATE OR REPLACE `Message` SET `senderNumber` = ?,`conversationKey` = ?,`time` = ?,`packetId` = ?,`conversationId` = ?,`id` = ?,`content` = ?,`tagContent` = ?,`fileName` = ?,`filePath` = ?,`directLink` = ?,`videoThumb` = ?,`resendCount` = ?,`fileSize` = ?,`timeEvent` = ?,`messageType` = ?,`readState` = ?,`status` = ?,`callState` = ?,`duration` = ?,`direction` = ?,`fileId` = ?,`ratio` = ?,`jsonData` = ?,`messageEncrypt` = ?,`originPath` = ?,`videoThumbLocal` = ?,`replyMessage` = ?,`listImageInformation` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Positions 1 to 29 are bound the same way as in the insertion adapter, except that id at
        // 6 is bound as it is, with no nullif. An entity with id 0 therefore only updates a row
        // whose id is actually 0.
        if (value.getSenderNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSenderNumber());
        }
        if (value.getConversationKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConversationKey());
        }
        stmt.bindLong(3, value.getTime());
        if (value.getPacketId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPacketId());
        }
        stmt.bindLong(5, value.getConversationId());
        // id is written back to itself. This SET value and the WHERE value at 30 both come from
        // getId, so an update can never move a row to a new id.
        stmt.bindLong(6, value.getId());
        if (value.getContent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getContent());
        }
        if (value.getTagContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTagContent());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFilePath());
        }
        if (value.getDirectLink() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDirectLink());
        }
        if (value.getVideoThumb() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVideoThumb());
        }
        stmt.bindLong(13, value.getResendCount());
        stmt.bindLong(14, value.getFileSize());
        stmt.bindLong(15, value.getTimeEvent());
        stmt.bindLong(16, value.getMessageType());
        stmt.bindLong(17, value.getReadState());
        stmt.bindLong(18, value.getStatus());
        stmt.bindLong(19, value.getCallState());
        stmt.bindLong(20, value.getDuration());
        stmt.bindLong(21, value.getDirection());
        if (value.getFileId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getFileId());
        }
        stmt.bindDouble(23, value.getRatio());
        if (value.getJsonData() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getJsonData());
        }
        if (value.getMessageEncrypt() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getMessageEncrypt());
        }
        if (value.getOriginPath() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getOriginPath());
        }
        if (value.getVideoThumbLocal() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getVideoThumbLocal());
        }
        final String _tmp = ReplyMessageConverter.toString(value.getReplyMessage());
        if (_tmp == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, _tmp);
        }
        final String _tmp_1 = ImageInformationConverter.toJson(value.getListImageInformation());
        if (_tmp_1 == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, _tmp_1);
        }
        // Placeholder 30 is the WHERE id. If the entity's id matches no row, for example because
        // it was never inserted, the update changes nothing.
        stmt.bindLong(30, value.getId());
      }
    };
    // Fixed SQL with no arguments, so deleteAll only has to acquire, execute and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Message";
        return _query;
      }
    };
    this.__preparedStmtOfSetReadAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Message SET readState = 1";
        return _query;
      }
    };
    // Placeholders are numbered by their order in the SQL: the messageType value comes first and
    // the packetId second. That is why updateType binds type before packID even though its
    // parameters come in the other order.
    this.__preparedStmtOfUpdateType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Message SET messageType =? WHERE packetId =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMessageConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MESSAGE WHERE conversationId = ?";
        return _query;
      }
    };
    // fileId and conversationId must both match. Rows in other conversations that carry the same
    // fileId keep their duration.
    this.__preparedStmtOfRemoveMessageLastSurvey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Message SET duration = 0 WHERE fileId =? AND conversationId =?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Message message) {
    // These methods block the calling thread. This check stops them from running while a
    // coroutine-based Room transaction is suspended on this thread, and every blocking method in
    // this class begins with it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
      // Reached only if the insert did not throw. endTransaction in the finally block then
      // commits; if an exception skipped this mark it rolls back instead, and the exception still
      // reaches the caller.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insert(final List<? extends Message> listMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfMessage.insertAndReturnIdsArray(listMessage);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Message> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<Message> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Collection<Message> collection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handleMultiple(collection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Message> listMessage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handleMultiple(listMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed; this method discards that count.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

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

  @Override
  public void updateType(final String packID, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateType.acquire();
    int _argIndex = 1;
    // Binding follows the SQL, not the parameter list: type is placeholder 1 and packID is
    // placeholder 2.
    _stmt.bindLong(_argIndex, type);
    _argIndex = 2;
    if (packID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packID);
    }
    // Arguments are bound before the transaction begins; only the execution sits inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateType.release(_stmt);
    }
  }

  @Override
  public void deleteAllMessageConversation(final int conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessageConversation.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, conversationId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllMessageConversation.release(_stmt);
    }
  }

  @Override
  public void removeMessageLastSurvey(final String surveyId, final long conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveMessageLastSurvey.acquire();
    int _argIndex = 1;
    if (surveyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, surveyId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, conversationId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveMessageLastSurvey.release(_stmt);
    }
  }

  @Override
  public Flow<List<Message>> getAllMessage() {
    final String _sql = "SELECT * FROM Message";
    // The query is acquired once per Flow and reused by every emission, so it cannot be released
    // after each call. It is released in the Callable's finalize instead.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs each query outside a transaction. The String array lists the tables whose changes
    // trigger a new query, here only Message.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        // Each emission opens a new cursor from the same bound statement, with no cancellation
        // signal passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once per cursor rather than once per row.
          // getColumnIndexOrThrow fails at once if the result lacks any of the 29 expected
          // columns.
          final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
          final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
          final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
          final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
          final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
          final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
          final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
          final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
          // getCount gives the number of result rows, so the list is sized once and the adds in
          // the loop never make it grow.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          // moveToNext starts before the first row and returns false after the last, so an empty
          // table yields an empty list rather than null.
          while (_cursor.moveToNext()) {
            final Message _item;
            final String _tmpSenderNumber;
            // getString returns null for a SQL NULL, so a nullable string column comes back as a
            // null field.
            _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
            // The entity is built with its no-argument constructor and filled entirely through
            // setters, so every column read here needs a matching setter on Message.
            _item = new Message();
            _item.setSenderNumber(_tmpSenderNumber);
            final String _tmpConversationKey;
            _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
            _item.setConversationKey(_tmpConversationKey);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final String _tmpPacketId;
            _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
            _item.setPacketId(_tmpPacketId);
            final long _tmpConversationId;
            _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
            _item.setConversationId(_tmpConversationId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final String _tmpTagContent;
            _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
            _item.setTagContent(_tmpTagContent);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.setFilePath(_tmpFilePath);
            final String _tmpDirectLink;
            _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
            _item.setDirectLink(_tmpDirectLink);
            final String _tmpVideoThumb;
            _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
            _item.setVideoThumb(_tmpVideoThumb);
            final int _tmpResendCount;
            _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
            _item.setResendCount(_tmpResendCount);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            _item.setFileSize(_tmpFileSize);
            final long _tmpTimeEvent;
            _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
            _item.setTimeEvent(_tmpTimeEvent);
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            _item.setMessageType(_tmpMessageType);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            _item.setReadState(_tmpReadState);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final int _tmpCallState;
            _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
            _item.setCallState(_tmpCallState);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item.setDirection(_tmpDirection);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            _item.setFileId(_tmpFileId);
            final float _tmpRatio;
            // The REAL column is read as a float, which matches the float the entity holds and the
            // double the adapters write.
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            _item.setRatio(_tmpRatio);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            _item.setJsonData(_tmpJsonData);
            final String _tmpMessageEncrypt;
            _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
            _item.setMessageEncrypt(_tmpMessageEncrypt);
            final String _tmpOriginPath;
            _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
            _item.setOriginPath(_tmpOriginPath);
            final String _tmpVideoThumbLocal;
            _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
            _item.setVideoThumbLocal(_tmpVideoThumbLocal);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
            // toReplyMessage receives the stored string, which may be null, and its result is set
            // directly. What the field holds for a NULL column depends on that converter.
            _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
            _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each emission, even if mapping throws; the statement stays
          // bound for the next emission.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Runs when the Callable is garbage collected after the Flow is no longer referenced, and
        // hands the query back to RoomSQLiteQuery's pool for reuse.
        _statement.release();
      }
    });
  }

  @Override
  public Message getMessageByPacketId(final String packId) {
    final String _sql = "SELECT * FROM Message WHERE packetId = ?";
    // 1 is the number of arguments in the SQL. RoomSQLiteQuery.acquire may hand back a pooled
    // query object, which is why each read releases it when done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null packId binds NULL. packetId = NULL matches nothing, so the method then returns null.
    if (packId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packId);
    }
    __db.assertNotSuspendingTransaction();
    // Unlike the Flow queries, this runs once on the caller's thread, and the statement is
    // released as soon as the cursor has been read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      final Message _result;
      // moveToFirst returns false on an empty result, which leads to the null branch below.
      if(_cursor.moveToFirst()) {
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _result = new Message();
        _result.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _result.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _result.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _result.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _result.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _result.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _result.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _result.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _result.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _result.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _result.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _result.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _result.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _result.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _result.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _result.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _result.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _result.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _result.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _result.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _result.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _result.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, the order every blocking read here
      // keeps; both steps run even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getMessageInConversation(final long conversationId, final int limit,
      final int offset) {
    final String _sql = "SELECT * FROM Message WHERE conversationId =? ORDER BY time DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // conversationId is bound as a long; limit and offset are ints widened to long. They follow
    // the SQL's order: 1, 2, then 3.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // The list keeps the cursor's order, so the newest message in the window comes first.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<Message>> getListMessage(final List<String> packIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    // The IN list gets one placeholder per element: three ids produce IN(?,?,?). An empty list
    // produces IN(), which SQLite accepts and which matches no rows, so the Flow then emits empty
    // lists.
    _stringBuilder.append(" FROM Message WHERE packetId IN(");
    final int _inputSize = packIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Zero fixed arguments plus one per id, matching the placeholders appended above.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding starts at 1 and advances once per element in iteration order, so position k holds
    // the k-th id. A null id binds NULL, which never equals a packetId.
    for (String _item : packIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Because the SQL text depends on the list size, each call builds its own statement. The
    // statement is released only when the Callable is finalized.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"Message"}, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
          final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
          final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
          final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
          final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
          final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
          final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
          final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
          final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
          // Rows come back in SQLite's scan order, not in packIds order. Duplicate ids in packIds
          // do not duplicate rows, because IN only tests membership.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item_1;
            final String _tmpSenderNumber;
            _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
            _item_1 = new Message();
            _item_1.setSenderNumber(_tmpSenderNumber);
            final String _tmpConversationKey;
            _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
            _item_1.setConversationKey(_tmpConversationKey);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item_1.setTime(_tmpTime);
            final String _tmpPacketId;
            _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
            _item_1.setPacketId(_tmpPacketId);
            final long _tmpConversationId;
            _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
            _item_1.setConversationId(_tmpConversationId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item_1.setId(_tmpId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item_1.setContent(_tmpContent);
            final String _tmpTagContent;
            _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
            _item_1.setTagContent(_tmpTagContent);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item_1.setFileName(_tmpFileName);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item_1.setFilePath(_tmpFilePath);
            final String _tmpDirectLink;
            _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
            _item_1.setDirectLink(_tmpDirectLink);
            final String _tmpVideoThumb;
            _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
            _item_1.setVideoThumb(_tmpVideoThumb);
            final int _tmpResendCount;
            _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
            _item_1.setResendCount(_tmpResendCount);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            _item_1.setFileSize(_tmpFileSize);
            final long _tmpTimeEvent;
            _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
            _item_1.setTimeEvent(_tmpTimeEvent);
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            _item_1.setMessageType(_tmpMessageType);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            _item_1.setReadState(_tmpReadState);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item_1.setStatus(_tmpStatus);
            final int _tmpCallState;
            _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
            _item_1.setCallState(_tmpCallState);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item_1.setDuration(_tmpDuration);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item_1.setDirection(_tmpDirection);
            final String _tmpFileId;
            _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
            _item_1.setFileId(_tmpFileId);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            _item_1.setRatio(_tmpRatio);
            final String _tmpJsonData;
            _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
            _item_1.setJsonData(_tmpJsonData);
            final String _tmpMessageEncrypt;
            _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
            _item_1.setMessageEncrypt(_tmpMessageEncrypt);
            final String _tmpOriginPath;
            _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
            _item_1.setOriginPath(_tmpOriginPath);
            final String _tmpVideoThumbLocal;
            _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
            _item_1.setVideoThumbLocal(_tmpVideoThumbLocal);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
            _item_1.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
            _item_1.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The same cursor-per-emission rule as getAllMessage applies: the cursor closes here,
          // and the bound statement survives until finalize.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Message> getAllMessageNeedResend() {
    final String _sql = "SELECT * FROM Message WHERE direction = 0 AND status in (-1, 2)";
    // No arguments, so the query is acquired with a count of 0 and nothing is bound before it
    // runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Every matching row is loaded in one pass; there is no LIMIT, so the list holds all the
      // candidates at once.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      // Returns an empty list, never null, when no row matches the direction and status filter.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getAllMediaMessage(final long conversationId, final int offset) {
    // SQLite accepts OFFSET only together with LIMIT. The large literal limit is above any
    // realistic row count, so every row after the offset is returned: with offset 10 and 25
    // matching rows, rows 11 to 25 come back.
    final String _sql = "SELECT * FROM Message WHERE conversationId =? and messageType in(2, 4) order by time asc limit 999999999999 offset ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Only two arguments, since the limit is part of the SQL text: conversationId at 1 and offset
    // at 2.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // An offset at or past the number of matches leaves the cursor empty, and the list then has
      // no elements.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cursor getMessageFile(final long conversationId, final int offset, final int limit) {
    // ORDER BY time without a direction sorts ascending, so the oldest matching message is the
    // first row.
    final String _sql = "SELECT filePath, videoThumbLocal, messageType, direction FROM Message WHERE conversationId =? AND messageType in(2, 3, 4, 5, 13) order by time limit ? offset ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The SQL takes limit before offset, so limit is bound at 2 and offset at 3, although the
    // parameters arrive as offset, then limit.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    // __db.query returns the cursor directly without any row mapping; the data is read only as the
    // caller moves through it.
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public Cursor getCallMessage(final long limit) {
    // offset 0 is fixed in the SQL, so the result always starts at the newest matching message;
    // only the row count varies.
    final String _sql = "SELECT conversationKey, duration, time, direction, messageType, callState FROM Message WHERE messageType in(8,9) order by time desc limit ? offset 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public List<Message> getListMessageByType(final int type, final int conversationId) {
    final String _sql = "SELECT * FROM MESSAGE WHERE conversationId = ? and messageType = ? order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding follows the SQL, which names conversationId before messageType, so conversationId
    // goes to 1 and type to 2, the reverse of the parameter order.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // There is no LIMIT, so the list holds every match and grows with the conversation.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getListMessageByTypes(final int[] types, final int conversationId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM MESSAGE WHERE conversationId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and messageType in(");
    final int _inputSize = types.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by time desc");
    final String _sql = _stringBuilder.toString();
    // One fixed argument for conversationId plus one per type, so the placeholder count and the
    // binding count always agree.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    // Types are bound from position 2 upward in array order. An empty array yields in(), which
    // matches nothing, so the result is then an empty list.
    for (int _item : types) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Rows of all the requested types are mixed in one list, sorted together by time with the
      // newest first.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item_1;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item_1 = new Message();
        _item_1.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item_1.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item_1.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item_1.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item_1.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item_1.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item_1.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item_1.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item_1.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item_1.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item_1.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item_1.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item_1.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item_1.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item_1.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item_1.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item_1.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item_1.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item_1.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item_1.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item_1.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item_1.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item_1.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item_1.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item_1.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item_1.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getListMessageTypeLink(final int type, final int conversationId) {
    final String _sql = "SELECT * FROM MESSAGE WHERE conversationId = ? and filePath is not null and messageType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // conversationId goes to placeholder 1 and type to 2, following the SQL text.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Each row is mapped to a full entity even though the filter only concerns filePath and
      // messageType.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getMessageLikeContent(final long conversationId, final String keySearch) {
    final String _sql = "SELECT * FROM Message WHERE conversationId =? and messageType in(1) and content like ? order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    // A null pattern makes LIKE yield NULL for every row, so the result is empty.
    if (keySearch == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keySearch);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Rows whose content is NULL never match LIKE, so messages without content are absent from
      // the list.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getNextRelateMessage(final long conversationId, final long messageId,
      final int limit) {
    final String _sql = "SELECT * FROM Message WHERE conversationId =?  and id > ? order by time asc limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Three arguments in SQL order: conversationId, the id bound, then the row limit.
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, messageId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // The list holds at most limit elements, fewer when fewer later ids exist in the
      // conversation.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getPreviousRelateMessage(final long conversationId, final long messageId,
      final int limit) {
    final String _sql = "SELECT * FROM Message WHERE conversationId =?  and id < ? order by time desc limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, messageId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Element 0 is the latest by time among the earlier ids, so the list runs backwards in time.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getImageMessageDesc(final long conversationId, final int offset) {
    // As in getAllMediaMessage, the fixed large LIMIT is there because SQLite needs a LIMIT before
    // OFFSET.
    final String _sql = "SELECT * FROM Message WHERE conversationId =? and messageType = 2 order by time desc limit 999999999999 offset ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getTotalMessages() {
    final String _sql = "SELECT COUNT(*) FROM Message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // Read by position, since the query returns a single column.
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getMessageBackup(final String conversationKey) {
    final String _sql = "SELECT * FROM Message WHERE conversationKey =? and messageType = 1 and status >= 0 order by time asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null conversationKey binds NULL, and conversationKey = NULL matches no row, so the list is
    // then empty.
    if (conversationKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // Oldest-first order means the list can be processed in the sequence the messages were
      // stored by time.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Message> getMessageByConversation(final String conversationKey) {
    final String _sql = "SELECT * FROM Message WHERE conversationKey =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSenderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "senderNumber");
      final int _cursorIndexOfConversationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationKey");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPacketId = CursorUtil.getColumnIndexOrThrow(_cursor, "packetId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTagContent = CursorUtil.getColumnIndexOrThrow(_cursor, "tagContent");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDirectLink = CursorUtil.getColumnIndexOrThrow(_cursor, "directLink");
      final int _cursorIndexOfVideoThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumb");
      final int _cursorIndexOfResendCount = CursorUtil.getColumnIndexOrThrow(_cursor, "resendCount");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfTimeEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEvent");
      final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "readState");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "jsonData");
      final int _cursorIndexOfMessageEncrypt = CursorUtil.getColumnIndexOrThrow(_cursor, "messageEncrypt");
      final int _cursorIndexOfOriginPath = CursorUtil.getColumnIndexOrThrow(_cursor, "originPath");
      final int _cursorIndexOfVideoThumbLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbLocal");
      final int _cursorIndexOfReplyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessage");
      final int _cursorIndexOfListImageInformation = CursorUtil.getColumnIndexOrThrow(_cursor, "listImageInformation");
      // One Message per row; with no LIMIT, a large conversation is loaded into memory all at
      // once.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final String _tmpSenderNumber;
        _tmpSenderNumber = _cursor.getString(_cursorIndexOfSenderNumber);
        _item = new Message();
        _item.setSenderNumber(_tmpSenderNumber);
        final String _tmpConversationKey;
        _tmpConversationKey = _cursor.getString(_cursorIndexOfConversationKey);
        _item.setConversationKey(_tmpConversationKey);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPacketId;
        _tmpPacketId = _cursor.getString(_cursorIndexOfPacketId);
        _item.setPacketId(_tmpPacketId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final String _tmpTagContent;
        _tmpTagContent = _cursor.getString(_cursorIndexOfTagContent);
        _item.setTagContent(_tmpTagContent);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpDirectLink;
        _tmpDirectLink = _cursor.getString(_cursorIndexOfDirectLink);
        _item.setDirectLink(_tmpDirectLink);
        final String _tmpVideoThumb;
        _tmpVideoThumb = _cursor.getString(_cursorIndexOfVideoThumb);
        _item.setVideoThumb(_tmpVideoThumb);
        final int _tmpResendCount;
        _tmpResendCount = _cursor.getInt(_cursorIndexOfResendCount);
        _item.setResendCount(_tmpResendCount);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final long _tmpTimeEvent;
        _tmpTimeEvent = _cursor.getLong(_cursorIndexOfTimeEvent);
        _item.setTimeEvent(_tmpTimeEvent);
        final int _tmpMessageType;
        _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
        _item.setMessageType(_tmpMessageType);
        final int _tmpReadState;
        _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
        _item.setReadState(_tmpReadState);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpCallState;
        _tmpCallState = _cursor.getInt(_cursorIndexOfCallState);
        _item.setCallState(_tmpCallState);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _item.setDirection(_tmpDirection);
        final String _tmpFileId;
        _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        _item.setFileId(_tmpFileId);
        final float _tmpRatio;
        _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
        _item.setRatio(_tmpRatio);
        final String _tmpJsonData;
        _tmpJsonData = _cursor.getString(_cursorIndexOfJsonData);
        _item.setJsonData(_tmpJsonData);
        final String _tmpMessageEncrypt;
        _tmpMessageEncrypt = _cursor.getString(_cursorIndexOfMessageEncrypt);
        _item.setMessageEncrypt(_tmpMessageEncrypt);
        final String _tmpOriginPath;
        _tmpOriginPath = _cursor.getString(_cursorIndexOfOriginPath);
        _item.setOriginPath(_tmpOriginPath);
        final String _tmpVideoThumbLocal;
        _tmpVideoThumbLocal = _cursor.getString(_cursorIndexOfVideoThumbLocal);
        _item.setVideoThumbLocal(_tmpVideoThumbLocal);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfReplyMessage);
        _item.setReplyMessage(ReplyMessageConverter.toReplyMessage(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfListImageInformation);
        _item.setListImageInformation(ImageInformationConverter.getListImageInformation(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateReadStateByPackIds(final int readState, final List<String> packIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Message SET readState = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE packetId IN(");
    final int _inputSize = packIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // readState takes position 1, so the ids start at 2. An empty list compiles IN(), which
    // updates nothing.
    _stmt.bindLong(_argIndex, readState);
    _argIndex = 2;
    for (String _item : packIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // As with the shared-statement writes, the statement is compiled and bound before the
    // transaction begins; only execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStatusByPackIds(final int status, final List<String> packIds,
      final long timeEvent) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Message SET status= ");
    _stringBuilder.append("?");
    _stringBuilder.append(", timeEvent =");
    _stringBuilder.append("?");
    _stringBuilder.append("  WHERE packetId IN (");
    final int _inputSize = packIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timeEvent);
    _argIndex = 3;
    // Each id goes to the next position from 3 upward in list order; a null id binds NULL and
    // selects no row.
    for (String _item : packIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateReadStateByIds(final int readState, final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Message SET readState = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id IN(");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, readState);
    _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        // The Long is unboxed to the long that bindLong takes. This branch runs only for non-null
        // elements, so the unboxing cannot throw here.
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateReadStateByConversationIds(final int readState, final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Message SET readState = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE conversationId IN(");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // readState goes to position 1 and the conversation ids follow from position 2, in list order.
    _stmt.bindLong(_argIndex, readState);
    _argIndex = 2;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByConversationKey(final List<String> conversationIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Message WHERE conversationKey IN (");
    final int _inputSize = conversationIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Keys are bound from position 1, since this statement has no fixed arguments; a null key
    // binds NULL and deletes nothing.
    for (String _item : conversationIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The whole delete is one statement in one transaction, so either all the listed conversations
    // are cleared together or, on failure, none are.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
