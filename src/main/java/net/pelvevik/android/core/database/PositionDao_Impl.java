/*
 * Implements PositionDao on a RoomDatabase. insert binds the nine Position fields into a prepared
 * insert statement, getBatch turns each cursor row back into a Position, count reads one integer,
 * and deleteItems builds a delete with one placeholder per id. Every SQL string and column name is
 * obtained through EventTask.decode. Writes run inside a transaction on the shared database, and
 * reads close their cursor and release their query in finally blocks.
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

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.events.EventTask;

@SuppressWarnings("unchecked")
public final class PositionDao_Impl implements PositionDao {
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; it compiles the statement from createQuery and fills
   * it through bind.
   */
  private final EntityInsertionAdapter<Position> __insertionAdapterOfPosition;

  public PositionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPosition = new EntityInsertionAdapter<Position>(__db) {
      @Override
      public String createQuery() {
        return EventTask.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Position value) {
        // Parameter indexes 1 to 9 must follow the column order of the insert statement. Surface
        // id and floor are the only nullable values and are bound as SQL NULL when absent.
        stmt.bindLong(1, value.getSequenceNumber());
        stmt.bindDouble(2, value.getX());
        stmt.bindDouble(3, value.getY());
        stmt.bindDouble(4, value.getLat());
        stmt.bindDouble(5, value.getLng());
        if (value.getSurfaceId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSurfaceId());
        }
        stmt.bindLong(7, value.getCalcTime());
        stmt.bindLong(8, value.getTimestamp());
        if (value.getFloor() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getFloor());
        }
      }
    };
  }

  @Override
  public void insert(Position position) {
    // Even a single-row insert gets its own transaction, so if bind or insert throws,
    // endTransaction runs without success having been marked and the write is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPosition.insert(position);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Position> getBatch() {
    final String _sql = EventTask.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is closed and the pooled query released in the finally block, even when a column
    // lookup throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved by name once, before the loop. getColumnIndexOrThrow fails
      // at once if the result lacks that column.
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfCalcTime = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final List<Position> _result = new ArrayList<Position>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Position _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final double _tmpX;
        _tmpX = _cursor.getDouble(_cursorIndexOfX);
        final double _tmpY;
        _tmpY = _cursor.getDouble(_cursorIndexOfY);
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final long _tmpCalcTime;
        _tmpCalcTime = _cursor.getLong(_cursorIndexOfCalcTime);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        // The constructor takes timestamp, x, y, surface id, calc time and sequence number. Lat,
        // lng and floor are assigned afterwards, and floor stays null when its column is NULL.
        _item = new Position(_tmpTimestamp,_tmpX,_tmpY,_tmpSurfaceId,_tmpCalcTime,_tmpSequenceNumber);
        _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
        _item.setLng(_cursor.getDouble(_cursorIndexOfLng));
        final Integer _tmpFloor;
        if (_cursor.isNull(_cursorIndexOfFloor)) {
          _tmpFloor = null;
        } else {
          _tmpFloor = _cursor.getInt(_cursorIndexOfFloor);
        }
        _item.setFloor(_tmpFloor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = EventTask.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Reads column 0 of the first row; an empty result yields 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> integers) {
    __db.assertNotSuspendingTransaction();
    // The SQL is a prefix, one placeholder per id, then a suffix. For ids [4, 9] two placeholders
    // are appended, then 4 is bound to index 1 and 9 to index 2.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(EventTask.decode(""));
    final int _inputSize = integers.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(EventTask.decode(""));
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : integers) {
      // A null id is bound as SQL NULL instead of being unboxed.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Compiling and binding happen before the transaction; only the execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reports that this DAO needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
