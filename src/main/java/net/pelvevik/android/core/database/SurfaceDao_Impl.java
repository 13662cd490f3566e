/*
 * Implements SurfaceDao on a RoomDatabase. insertAll binds each Surface's nine fields in one
 * transaction. getAll binds the app key as the sole query argument and rebuilds Surface objects
 * from the cursor. SQL text and column names come from BeaconLastSeen.decode. Nullable strings,
 * floor and correction scales round-trip as SQL NULL, and the geo-conversion flag is stored as an
 * integer.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings("unchecked")
public final class SurfaceDao_Impl implements SurfaceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Surface> __insertionAdapterOfSurface;

  public SurfaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurface = new EntityInsertionAdapter<Surface>(__db) {
      @Override
      public String createQuery() {
        return BeaconLastSeen.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Surface value) {
        // App key, surface id and name are each bound as NULL when absent; origin lat and lng are
        // primitives and always bound.
        if (value.getAppKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppKey());
        }
        if (value.getSurfaceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSurfaceId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindDouble(4, value.getOriginLat());
        stmt.bindDouble(5, value.getOriginLng());
        if (value.getFloor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getFloor());
        }
        final int _tmp;
        // The boolean is stored as 1 for true and 0 for false; getAll reads it back as true for
        // any nonzero value.
        _tmp = value.isGeoConversion() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        // The correction scales are boxed Doubles, so null is kept as SQL NULL instead of becoming
        // 0.0.
        if (value.getXCorrectionScale() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getXCorrectionScale());
        }
        if (value.getYCorrectionScale() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getYCorrectionScale());
        }
      }
    };
  }

  @Override
  public void insertAll(List<Surface> surfaces) {
    __db.assertNotSuspendingTransaction();
    // The whole list is inserted in one transaction, so a failure on any surface rolls back all of
    // them.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSurface.insert(surfaces);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Surface> getAll(String appKey) {
    final String _sql = BeaconLastSeen.decode("");
    // The query has exactly one argument slot, which holds the app key; a null key is bound as SQL
    // NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (appKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, appKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All nine column indexes are resolved by name up front, and a missing column throws before
      // the loop.
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfOriginLat = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfOriginLng = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfGeoConversion = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfXCorrectionScale = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final int _cursorIndexOfYCorrectionScale = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconLastSeen.decode(""));
      final List<Surface> _result = new ArrayList<Surface>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Surface _item;
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final double _tmpOriginLat;
        _tmpOriginLat = _cursor.getDouble(_cursorIndexOfOriginLat);
        final double _tmpOriginLng;
        _tmpOriginLng = _cursor.getDouble(_cursorIndexOfOriginLng);
        final Integer _tmpFloor;
        if (_cursor.isNull(_cursorIndexOfFloor)) {
          _tmpFloor = null;
        } else {
          _tmpFloor = _cursor.getInt(_cursorIndexOfFloor);
        }
        final boolean _tmpGeoConversion;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfGeoConversion);
        // Any nonzero stored value reads back as true; for example 1 becomes true and 0 becomes
        // false.
        _tmpGeoConversion = _tmp != 0;
        final Double _tmpXCorrectionScale;
        if (_cursor.isNull(_cursorIndexOfXCorrectionScale)) {
          _tmpXCorrectionScale = null;
        } else {
          _tmpXCorrectionScale = _cursor.getDouble(_cursorIndexOfXCorrectionScale);
        }
        final Double _tmpYCorrectionScale;
        if (_cursor.isNull(_cursorIndexOfYCorrectionScale)) {
          _tmpYCorrectionScale = null;
        } else {
          _tmpYCorrectionScale = _cursor.getDouble(_cursorIndexOfYCorrectionScale);
        }
        // The last two constructor arguments are fixed at 0.0. The stored correction scales, which
        // may be null, are then applied through the setters.
        _item = new Surface(_tmpSurfaceId,_tmpName,_tmpOriginLat,_tmpOriginLng,_tmpAppKey,_tmpFloor,_tmpGeoConversion,0.0,0.0);
        _item.setXCorrectionScale(_tmpXCorrectionScale);
        _item.setYCorrectionScale(_tmpYCorrectionScale);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every exit, including exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
