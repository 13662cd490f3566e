/*
 * Stores and reads Beacon rows through a RoomDatabase. insertAll writes a list through an
 * insertion adapter that binds six columns, deleteAll runs one shared prepared statement, and
 * getAll and count query by surface id. Each write runs in its own transaction that is marked
 * successful only after the statement completes, so a thrown error leaves endTransaction to roll
 * it back. Every method first asserts it is not inside a suspending transaction. BeaconType values
 * are stored as strings and mapped both ways by two private helpers.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.Surface;

@SuppressWarnings("unchecked")
public final class BeaconDao_Impl implements BeaconDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insertAll call; createQuery supplies the
   * insert text and bind fills its six positional parameters.
   */
  private final EntityInsertionAdapter<Beacon> __insertionAdapterOfBeacon;

  /**
   * Shared statement for deleteAll; each acquire must be paired with a release so the compiled
   * statement can be reused by the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BeaconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeacon = new EntityInsertionAdapter<Beacon>(__db) {
      @Override
      public String createQuery() {
        return EventTask.decode("");
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Beacon value) {
        // Nullable strings are bound as SQL NULL instead of being passed to bindString; positions
        // 1 to 6 must match the placeholder order of the insert text.
        if (value.getRfid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRfid());
        }
        if (value.getSurfaceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSurfaceId());
        }
        if (value.getEncryptedString() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEncryptedString());
        }
        // The length is a primitive int, so it is always bound and can never be NULL.
        stmt.bindLong(4, value.getPreEncryptedValueLength());
        if (value.getAppKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAppKey());
        }
        if (value.getBeaconType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, __BeaconType_enumToDb(value.getBeaconType()));
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        Surface.decode("");
        return Surface.decode("");
      }
    };
  }

  @Override
  public void insertAll(List<Beacon> beacon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction: if any row throws, setTransactionSuccessful is
      // skipped and none of the batch is kept.
      __insertionAdapterOfBeacon.insert(beacon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement is returned to the pool even when the delete throws.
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

  @Override
  public List<Beacon> getAll(String surfaceId) {
    EventTask.decode("");
    final String _sql = Surface.decode("");
    // Pooled query with one argument slot, released in finally once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null surface id is bound as NULL rather than rejected.
    if (surfaceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, surfaceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop; a missing column throws here,
      // before any row is read.
      final int _cursorIndexOfRfid = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfEncryptedString = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfPreEncryptedValueLength = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      final int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
      final int _cursorIndexOfBeaconType = CursorUtil.getColumnIndexOrThrow(_cursor, Surface.decode(""));
      // Pre-sized to the cursor's row count; no matching rows give an empty list, not null.
      final List<Beacon> _result = new ArrayList<Beacon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Beacon _item;
        final String _tmpRfid;
        if (_cursor.isNull(_cursorIndexOfRfid)) {
          _tmpRfid = null;
        } else {
          _tmpRfid = _cursor.getString(_cursorIndexOfRfid);
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final String _tmpEncryptedString;
        if (_cursor.isNull(_cursorIndexOfEncryptedString)) {
          _tmpEncryptedString = null;
        } else {
          _tmpEncryptedString = _cursor.getString(_cursorIndexOfEncryptedString);
        }
        final int _tmpPreEncryptedValueLength;
        _tmpPreEncryptedValueLength = _cursor.getInt(_cursorIndexOfPreEncryptedValueLength);
        final String _tmpAppKey;
        if (_cursor.isNull(_cursorIndexOfAppKey)) {
          _tmpAppKey = null;
        } else {
          _tmpAppKey = _cursor.getString(_cursorIndexOfAppKey);
        }
        final BeaconType _tmpBeaconType;
        final String _tmp;
        // Unlike the other text columns there is no isNull branch; the value goes straight to
        // __BeaconType_dbToEnum, which returns null for null and throws for unknown text.
        _tmp = _cursor.getString(_cursorIndexOfBeaconType);
        _tmpBeaconType = __BeaconType_dbToEnum(_tmp);
        _item = new Beacon(_tmpRfid,_tmpSurfaceId,_tmpEncryptedString,_tmpPreEncryptedValueLength,_tmpAppKey,_tmpBeaconType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing in finally frees the cursor and pooled statement even when a row
      // conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count(String surfaceId) {
    EventTask.decode("");
    final String _sql = Surface.decode("");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (surfaceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, surfaceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The count is the first column of the first row; if the cursor has no row the method
      // returns 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Null maps to null so the binder writes NULL; each known constant maps to its own decoded
   * string, and any other constant throws IllegalArgumentException with the value appended.
   */
  private String __BeaconType_enumToDb(BeaconType _value) {
    if (_value == null) {
      return null;
    } else {
      switch(_value) {
        case EDDYSTONE: return EventTask.decode("");
        case IBEACON: return Surface.decode("");
        default: throw new IllegalArgumentException(EventTask.decode("") + _value);       }
    }
  }

  /**
   * Compares the stored text against two decoded strings in turn; a match on the first gives
   * EDDYSTONE, on the second IBEACON, and anything else throws IllegalArgumentException naming the
   * value.
   */
  private BeaconType __BeaconType_dbToEnum(String value) {
    if (value == null) {
      return null;
    } else {
      if (value.equals(Surface.decode(""))) {
        return BeaconType.EDDYSTONE;
      } else if (value.equals(EventTask.decode(""))) {
        return BeaconType.IBEACON;
      } else {
        throw new IllegalArgumentException(Surface.decode("") + value);
      }
    }
  }

  /**
   * This DAO relies on no type converters, so the list it reports is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
