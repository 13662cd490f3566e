/*
 * Implements StepDao on a RoomDatabase. It binds a Step's four fields for insert, maps cursor rows
 * back into Step objects, reads a single count, and deletes by a list of ids through a statement
 * sized to that list. All SQL text and column names come from MonitoringInfo.decode. Writes each
 * run in their own transaction; reads free their cursor and query in finally blocks.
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

import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Step;

@SuppressWarnings("unchecked")
public final class StepDao_Impl implements StepDao {
  private final RoomDatabase __db;

  /**
   * Shared insert adapter. It compiles its statement from createQuery and fills it through bind
   * for every insert call.
   */
  private final EntityInsertionAdapter<Step> __insertionAdapterOfStep;

  public StepDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStep = new EntityInsertionAdapter<Step>(__db) {
      @Override
      public String createQuery() {
        return MonitoringInfo.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Step value) {
        // Bound positions 1 to 4 must match the insert statement's column order. Heading is the
        // only nullable value and becomes SQL NULL when absent.
        stmt.bindLong(1, value.getSequenceNumber());
        stmt.bindLong(2, value.getObservationTimestamp());
        stmt.bindLong(3, value.getProcessTimestamp());
        if (value.getHeading() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getHeading());
        }
      }
    };
  }

  @Override
  public void insert(Step step) {
    // The transaction makes a failed insert end without success, so nothing partial is committed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStep.insert(step);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Step> getBatch() {
    final String _sql = MonitoringInfo.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Resolved by name before iterating; a missing column throws here, before any row is read.
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final int _cursorIndexOfObservationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final int _cursorIndexOfProcessTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final List<Step> _result = new ArrayList<Step>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Step _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final long _tmpObservationTimestamp;
        _tmpObservationTimestamp = _cursor.getLong(_cursorIndexOfObservationTimestamp);
        final long _tmpProcessTimestamp;
        _tmpProcessTimestamp = _cursor.getLong(_cursorIndexOfProcessTimestamp);
        // Heading is read as a boxed Double so that a NULL column comes back as null rather than
        // 0.0.
        final Double _tmpHeading;
        if (_cursor.isNull(_cursorIndexOfHeading)) {
          _tmpHeading = null;
        } else {
          _tmpHeading = _cursor.getDouble(_cursorIndexOfHeading);
        }
        // Constructor order is observation timestamp, process timestamp, heading, then sequence
        // number.
        _item = new Step(_tmpObservationTimestamp,_tmpProcessTimestamp,_tmpHeading,_tmpSequenceNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every path, including exceptions, so pooled queries and cursors are always
      // returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = MonitoringInfo.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The count comes from column 0 of the first row; no row gives 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> integers) {
    __db.assertNotSuspendingTransaction();
    // The statement holds as many placeholders as there are ids. For ids [2, 5, 8] three are
    // appended, and 2, 5 and 8 are bound to indexes 1, 2 and 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(MonitoringInfo.decode(""));
    final int _inputSize = integers.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(MonitoringInfo.decode(""));
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : integers) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only executing the delete is transactional; building and binding happen beforehand.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
