/*
 * Persists BluetoothObservation rows and reads them back. insert writes one row in its own
 * transaction, getBatch maps the rows of a fixed query to objects, count returns one integer, and
 * deleteItems removes rows matching a list of integers. The read and count queries use pooled
 * RoomSQLiteQuery objects released after their cursor closes, while deleteItems compiles a new
 * statement sized to its input each call. Every method first asserts it is not in a suspending
 * transaction.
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

import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.MonitoringInfo;

@SuppressWarnings("unchecked")
public final class BluetoothObservationDao_Impl implements BluetoothObservationDao {
  private final RoomDatabase __db;

  /**
   * Created once and reused for every insert; bind fills five positional parameters of the insert
   * text from createQuery.
   */
  private final EntityInsertionAdapter<BluetoothObservation> __insertionAdapterOfBluetoothObservation;

  public BluetoothObservationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBluetoothObservation = new EntityInsertionAdapter<BluetoothObservation>(__db) {
      @Override
      public String createQuery() {
        return MonitoringInfo.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BluetoothObservation value) {
        // Sequence number, both timestamps and RSSI are primitives and always bound; only the
        // observed id can be NULL. Positions 1 to 5 must follow the placeholder order.
        stmt.bindLong(1, value.getSequenceNumber());
        if (value.getObservedId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getObservedId());
        }
        stmt.bindLong(3, value.getObservationTimestamp());
        stmt.bindLong(4, value.getProcessTimestamp());
        stmt.bindLong(5, value.getRssi());
      }
    };
  }

  @Override
  public void insert(BluetoothObservation data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One row per transaction; if the insert throws, the success flag is never set and
      // endTransaction rolls it back.
      __insertionAdapterOfBluetoothObservation.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BluetoothObservation> getBatch() {
    MonitoringInfo.decode("");
    final String _sql = BeaconLastSeen.decode("");
    // The query takes no arguments, so it is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final int _cursorIndexOfObservedId = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfObservationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      final int _cursorIndexOfProcessTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, MonitoringInfo.decode(""));
      // Sized to the row count; an empty table gives an empty list.
      final List<BluetoothObservation> _result = new ArrayList<BluetoothObservation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BluetoothObservation _item;
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        final String _tmpObservedId;
        if (_cursor.isNull(_cursorIndexOfObservedId)) {
          _tmpObservedId = null;
        } else {
          _tmpObservedId = _cursor.getString(_cursorIndexOfObservedId);
        }
        final long _tmpObservationTimestamp;
        _tmpObservationTimestamp = _cursor.getLong(_cursorIndexOfObservationTimestamp);
        final long _tmpProcessTimestamp;
        _tmpProcessTimestamp = _cursor.getLong(_cursorIndexOfProcessTimestamp);
        final int _tmpRssi;
        _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
        // The constructor takes the sequence number last, while the cursor and bind order put it
        // first, so argument order must be kept here when fields change.
        _item = new BluetoothObservation(_tmpObservedId,_tmpObservationTimestamp,_tmpProcessTimestamp,_tmpRssi,_tmpSequenceNumber);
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
    BeaconLastSeen.decode("");
    final String _sql = MonitoringInfo.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Reads the first column of the first row; with no row the count is 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteItems(List<Integer> integers) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(BeaconLastSeen.decode(""));
    // An empty list gives zero placeholders; a null list throws NullPointerException at size().
    final int _inputSize = integers.size();
    // Adds one comma-separated placeholder per element between the prefix and suffix text, e.g.
    // three ids give three placeholders bound at indexes 1 to 3 below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(MonitoringInfo.decode(""));
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each call rather than shared, because the number of placeholders changes with
    // the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : integers) {
      // Null elements bind as NULL; the rest are widened to long.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Binding is done before the transaction opens; only the delete itself runs inside it and
    // commits if executeUpdateDelete returns normally.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No type converters are needed for these columns, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
