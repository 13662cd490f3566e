/*
 * Stores LogLine rows of text, timestamp and sequence number, and reads, counts and deletes them.
 * insert adds one row in its own transaction through a reusable insertion adapter, getBatch maps a
 * fixed query's rows to LogLine objects, count returns a single integer, and deleteItems removes
 * rows by a list of integers. The query text for every method comes from Surface.decode or
 * EventTask.decode. Every method first asserts it is not in a suspending transaction.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings("unchecked")
public final class LogLineDao_Impl implements LogLineDao {
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by each insert; bind fills three positional
   * parameters.
   */
  private final EntityInsertionAdapter<LogLine> __insertionAdapterOfLogLine;

  public LogLineDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogLine = new EntityInsertionAdapter<LogLine>(__db) {
      @Override
      public String createQuery() {
        return EventTask.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogLine value) {
        // Sequence number and timestamp are primitives and always bound; only the log text can be
        // NULL. Positions 1 to 3 must match the insert placeholders.
        stmt.bindLong(1, value.getSequenceNumber());
        if (value.getLog() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLog());
        }
        stmt.bindLong(3, value.getTimestamp());
      }
    };
  }

  @Override
  public void insert(LogLine line) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, the success flag is never set and endTransaction rolls the row back.
      __insertionAdapterOfLogLine.insert(line);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LogLine> getBatch() {
    Surface.decode("");
    final String _sql = Surface.decode("");
    // Zero argument slots since the query binds nothing; the pooled query is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      // Pre-sized to the row count; no rows give an empty list.
      final List<LogLine> _result = new ArrayList<LogLine>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogLine _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final String _tmpLog;
        if (_cursor.isNull(_cursorIndexOfLog)) {
          _tmpLog = null;
        } else {
          _tmpLog = _cursor.getString(_cursorIndexOfLog);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        // The constructor order is log, timestamp, sequence number, unlike the column order in
        // bind where the sequence number comes first.
        _item = new LogLine(_tmpLog,_tmpTimestamp,_tmpSequenceNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> integers) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(Surface.decode(""));
    // An empty list yields no placeholders; a null list throws NullPointerException here.
    final int _inputSize = integers.size();
    // One placeholder per element goes between prefix and suffix, so the SQL text and the bind
    // indexes 1 to n change with the list size, e.g. two ids bind at 1 and 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(Surface.decode(""));
    final String _sql = _stringBuilder.toString();
    // Compiled anew each call because its placeholder count varies; it is not the shared-statement
    // pattern used for fixed queries.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : integers) {
      // Null ids bind as NULL; others are bound as long values.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the delete runs inside the transaction, committed once executeUpdateDelete returns.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No type converters are required by this DAO, so the returned list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public int count() {
    Surface.decode("");
    final String _sql = Surface.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The first column of the first row holds the count; an empty cursor yields 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
