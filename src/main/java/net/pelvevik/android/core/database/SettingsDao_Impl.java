/*
 * Persists and loads the Settings row through Room. The constructor builds one insertion adapter
 * that maps the nine Settings fields onto statement positions 1 to 9, and insert runs that adapter
 * inside a transaction. get runs a one-argument query and rebuilds a Settings from the first
 * result row, or returns null when there is none. Both directions keep nulls as SQL NULL, pass the
 * two lists through DatabaseConverters as single strings and store Booleans as 0 or 1, so the bind
 * order, the column reads and the Settings constructor order must all stay in step.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingsDao_Impl implements SettingsDao {
  // Database handle shared by the insertion adapter and both DAO methods.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert, so its statement is prepared from
  // the same query text each time.
  private final EntityInsertionAdapter<Settings> __insertionAdapterOfSettings;

  public SettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSettings = new EntityInsertionAdapter<Settings>(__db) {
      @Override
      public String createQuery() {
        // The insert SQL comes from Surface.decode; bind below fills its placeholders in positions
        // 1 to 9, so adding or moving a column means changing both.
        return Surface.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Settings value) {
        // Each nullable field is checked before binding, because unboxing a null Long, Double or
        // Boolean would throw NullPointerException. A null field becomes SQL NULL instead.
        if (value.getAppKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppKey());
        }
        final String _tmp;
        // The list is turned into one string by DatabaseConverters.fromArrayList, and a null
        // result is stored as NULL; get reverses this with DatabaseConverters.fromString.
        _tmp = DatabaseConverters.fromArrayList(value.getBeaconUUIDs());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = DatabaseConverters.fromArrayList(value.getBeaconNIDs());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.getBluetoothCycleOnTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBluetoothCycleOnTime());
        }
        if (value.getBluetoothCycleOffTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getBluetoothCycleOffTime());
        }
        // Boolean to integer keeps three states: true becomes 1, false becomes 0 and null stays
        // NULL, which get reads back by testing for nonzero.
        final Integer _tmp_2;
        if (value.getSendRawData() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getSendRawData() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getSendPositionData() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getSendPositionData() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getSendBeaconBatteryLevel() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getSendBeaconBatteryLevel() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_4);
        }
        if (value.getStartingTx() == null) {
          stmt.bindNull(9);
        } else {
          // startingTx is bound with bindDouble and read back with getDouble in get.
          stmt.bindDouble(9, value.getStartingTx());
        }
      }
    };
  }

  @Override
  public void insert(Settings setting) {
    // Room refuses this blocking call when the current thread is inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the adapter insert does not throw.
    // endTransaction in the finally block then commits, or rolls back after an exception.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSettings.insert(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Settings get(String id) {
    // The select SQL comes from EventTask.decode and takes exactly one argument, which is why the
    // statement is acquired with a count of 1.
    final String _sql = EventTask.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as SQL NULL rather than passed to bindString.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // DBUtil.query is called with false and null, so the cursor is not copied and no cancellation
    // signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws IllegalArgumentException if the result lacks a column.
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfBeaconUUIDs = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfBeaconNIDs = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfBluetoothCycleOnTime = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfBluetoothCycleOffTime = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfSendRawData = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfSendPositionData = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfSendBeaconBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfStartingTx = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final Settings _result;
      // Only the first row is read and any later rows are ignored. An empty result returns null
      // rather than a Settings.
      if(_cursor.moveToFirst()) {
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        final List<String> _tmpBeaconUUIDs;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfBeaconUUIDs)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfBeaconUUIDs);
        }
        // DatabaseConverters.fromString receives null when the column is NULL and builds the list
        // from the stored string otherwise.
        _tmpBeaconUUIDs = DatabaseConverters.fromString(_tmp);
        final List<String> _tmpBeaconNIDs;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBeaconNIDs)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfBeaconNIDs);
        }
        _tmpBeaconNIDs = DatabaseConverters.fromString(_tmp_1);
        final Long _tmpBluetoothCycleOnTime;
        if (_cursor.isNull(_cursorIndexOfBluetoothCycleOnTime)) {
          _tmpBluetoothCycleOnTime = null;
        } else {
          _tmpBluetoothCycleOnTime = _cursor.getLong(_cursorIndexOfBluetoothCycleOnTime);
        }
        final Long _tmpBluetoothCycleOffTime;
        if (_cursor.isNull(_cursorIndexOfBluetoothCycleOffTime)) {
          _tmpBluetoothCycleOffTime = null;
        } else {
          _tmpBluetoothCycleOffTime = _cursor.getLong(_cursorIndexOfBluetoothCycleOffTime);
        }
        final Boolean _tmpSendRawData;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSendRawData)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfSendRawData);
        }
        // Any nonzero integer reads as true: 1 or 2 gives true, 0 gives false, and NULL gives
        // null.
        _tmpSendRawData = _tmp_2 == null ? null : _tmp_2 != 0;
        final Boolean _tmpSendPositionData;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfSendPositionData)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfSendPositionData);
        }
        _tmpSendPositionData = _tmp_3 == null ? null : _tmp_3 != 0;
        final Boolean _tmpSendBeaconBatteryLevel;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSendBeaconBatteryLevel)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSendBeaconBatteryLevel);
        }
        _tmpSendBeaconBatteryLevel = _tmp_4 == null ? null : _tmp_4 != 0;
        final Double _tmpStartingTx;
        if (_cursor.isNull(_cursorIndexOfStartingTx)) {
          _tmpStartingTx = null;
        } else {
          _tmpStartingTx = _cursor.getDouble(_cursorIndexOfStartingTx);
        }
        // The arguments follow the Settings constructor order: appKey, the two lists, the two
        // cycle times, the three flags, then startingTx.
        _result = new Settings(_tmpAppKey,_tmpBeaconUUIDs,_tmpBeaconNIDs,_tmpBluetoothCycleOnTime,_tmpBluetoothCycleOffTime,_tmpSendRawData,_tmpSendPositionData,_tmpSendBeaconBatteryLevel,_tmpStartingTx);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released back to Room's pool even if reading a
      // column throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes to Room; DatabaseConverters is called statically in this class
  // instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
