/*
 * Implements AppDatabase for Room. createOpenHelper builds a schema version 1 helper whose
 * delegate creates seven tables plus the Room master table, and drops them on a destructive
 * migration. One tableNames() list feeds table creation, dropping, clearAllTables and the
 * invalidation tracker, so all of them share its order. Each DAO accessor builds its
 * implementation on first use with double-checked locking over a volatile field and returns that
 * instance afterward.
 */
package net.pelvevik.android.core.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Surface;

/**
 * Written by hand in the form Room's compiler gives; table and column names are the SDK's hidden
 * strings, as the *Dao_Impl classes use them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into the master table when the tables are created and passed as both identity and
  // legacy hash; RoomOpenHelper compares it with the stored value when it opens an existing
  // database and throws on a mismatch.
  private static final String IDENTITY_HASH = "af12965bbe26773dfe87212e044418e8";

  // volatile, so a thread that sees a non-null DAO in the unlocked check also sees it fully built;
  // the other six DAO fields work the same way.
  private volatile BeaconDao _beaconDao;

  private volatile BluetoothObservationDao _bluetoothObservationDao;

  private volatile LogLineDao _logLineDao;

  private volatile PositionDao _positionDao;

  private volatile SettingsDao _settingsDao;

  private volatile StepDao _stepDao;

  private volatile SurfaceDao _surfaceDao;

  // Beacon, Settings, Surface, BluetoothObservation, LogLine, Step, Position
  private static String[] tableNames() {
    // Returns a new array on each call; position i is the table created from _tables[i] in
    // createAllTables, and that order is reused to drop, clear and track the tables.
    return new String[] {EventTask.decode(""), Surface.decode(""), BeaconLastSeen.decode(""),
        MonitoringInfo.decode(""), Surface.decode(""), MonitoringInfo.decode(""), EventTask.decode("")};
  }

  // columns: name, type pairs
  private static String createTable(String table, String primaryKey, String... columns) {
    // Columns come as name, type pairs, so an odd count throws at columns[i + 1]. Example:
    // createTable("t", "id", "id", "INTEGER NOT NULL", "x", "TEXT") gives CREATE TABLE IF NOT
    // EXISTS `t` (`id` INTEGER NOT NULL, `x` TEXT, PRIMARY KEY(`id`)).
    StringBuilder _sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(table).append("` (");
    for (int i = 0; i < columns.length; i += 2) {
      // Each column ends with a comma and a space, which the PRIMARY KEY clause after the loop
      // relies on; with no columns the body holds only the key clause.
      _sql.append('`').append(columns[i]).append("` ").append(columns[i + 1]).append(", ");
    }
    return _sql.append("PRIMARY KEY(`").append(primaryKey).append("`))").toString();
  }

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 1 is the schema version; the delegate below creates, drops and opens that schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        final String[] _tables = tableNames();
        // Each call passes a table, its primary key column, then name, type pairs: six columns
        // here, then nine, nine, five, three, four and nine for _tables[1] to _tables[6].
        db.execSQL(createTable(_tables[0], EventTask.decode(""), EventTask.decode(""), "TEXT",
            Surface.decode(""), "TEXT", EventTask.decode(""), "TEXT", Surface.decode(""), "INTEGER NOT NULL",
            EventTask.decode(""), "TEXT", Surface.decode(""), "TEXT"));
        db.execSQL(createTable(_tables[1], Surface.decode(""), Surface.decode(""), "TEXT",
            EventTask.decode(""), "TEXT", Surface.decode(""), "TEXT", EventTask.decode(""), "INTEGER",
            Surface.decode(""), "INTEGER", EventTask.decode(""), "INTEGER", Surface.decode(""), "INTEGER",
            EventTask.decode(""), "INTEGER", Surface.decode(""), "REAL"));
        db.execSQL(createTable(_tables[2], BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), "TEXT",
            BeaconLastSeen.decode(""), "TEXT", BeaconLastSeen.decode(""), "TEXT",
            BeaconLastSeen.decode(""), "REAL NOT NULL", BeaconLastSeen.decode(""), "REAL NOT NULL",
            BeaconLastSeen.decode(""), "INTEGER", BeaconLastSeen.decode(""), "INTEGER NOT NULL",
            BeaconLastSeen.decode(""), "REAL", BeaconLastSeen.decode(""), "REAL"));
        db.execSQL(createTable(_tables[3], MonitoringInfo.decode(""), MonitoringInfo.decode(""), "INTEGER NOT NULL",
            BeaconLastSeen.decode(""), "TEXT", MonitoringInfo.decode(""), "INTEGER NOT NULL",
            BeaconLastSeen.decode(""), "INTEGER NOT NULL", MonitoringInfo.decode(""), "INTEGER NOT NULL"));
        db.execSQL(createTable(_tables[4], Surface.decode(""), Surface.decode(""), "INTEGER NOT NULL",
            Surface.decode(""), "TEXT", Surface.decode(""), "INTEGER NOT NULL"));
        db.execSQL(createTable(_tables[5], MonitoringInfo.decode(""), MonitoringInfo.decode(""), "INTEGER NOT NULL",
            MonitoringInfo.decode(""), "INTEGER NOT NULL", MonitoringInfo.decode(""), "INTEGER NOT NULL",
            MonitoringInfo.decode(""), "REAL"));
        db.execSQL(createTable(_tables[6], EventTask.decode(""), EventTask.decode(""), "INTEGER NOT NULL",
            EventTask.decode(""), "REAL NOT NULL", EventTask.decode(""), "REAL NOT NULL",
            EventTask.decode(""), "REAL NOT NULL", EventTask.decode(""), "REAL NOT NULL",
            EventTask.decode(""), "TEXT", EventTask.decode(""), "INTEGER NOT NULL",
            EventTask.decode(""), "INTEGER NOT NULL", EventTask.decode(""), "INTEGER"));
        // The master table and identity hash are written last, in the same creation pass as the
        // tables.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops every listed table, then lets each registered callback react to the destructive
        // migration.
        for (String _table : tableNames()) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after a new database got its tables, so registered callbacks see the finished
        // schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker is set up on this connection, and user
        // callbacks run last.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text search sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The helper opens the database named in the Room configuration, through the helper factory
    // that configuration supplies.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow or view tables, so the tracker watches only the listed tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, tableNames());
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Every delete runs in one transaction, so a failure part way rolls back all tables.
      super.beginTransaction();
      for (String _table : tableNames()) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full WAL checkpoint and then VACUUM shrink the file; VACUUM
      // is skipped while an outer transaction is still open, because SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation declares, so Room can
    // check them against those supplied at build time.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BeaconDao.class, BeaconDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BluetoothObservationDao.class, BluetoothObservationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LogLineDao.class, LogLineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PositionDao.class, PositionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StepDao.class, StepDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SurfaceDao.class, SurfaceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public BeaconDao beaconDao() {
    // Fast path without the lock once the DAO exists.
    if (_beaconDao != null) {
      return _beaconDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here create only one BeaconDao_Impl.
        if(_beaconDao == null) {
          _beaconDao = new BeaconDao_Impl(this);
        }
        return _beaconDao;
      }
    }
  }

  @Override
  public BluetoothObservationDao bluetoothObservationDao() {
    // Same lazy, locked creation as beaconDao.
    if (_bluetoothObservationDao != null) {
      return _bluetoothObservationDao;
    } else {
      synchronized(this) {
        if(_bluetoothObservationDao == null) {
          _bluetoothObservationDao = new BluetoothObservationDao_Impl(this);
        }
        return _bluetoothObservationDao;
      }
    }
  }

  @Override
  public LogLineDao logLineDao() {
    // Same pattern: unlocked read first, then a locked check and create.
    if (_logLineDao != null) {
      return _logLineDao;
    } else {
      synchronized(this) {
        if(_logLineDao == null) {
          _logLineDao = new LogLineDao_Impl(this);
        }
        return _logLineDao;
      }
    }
  }

  @Override
  public PositionDao positionDao() {
    // Created at most once per database, as in beaconDao.
    if (_positionDao != null) {
      return _positionDao;
    } else {
      synchronized(this) {
        if(_positionDao == null) {
          _positionDao = new PositionDao_Impl(this);
        }
        return _positionDao;
      }
    }
  }

  @Override
  public SettingsDao settingsDao() {
    // Same double-checked creation as the accessors above.
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new SettingsDao_Impl(this);
        }
        return _settingsDao;
      }
    }
  }

  @Override
  public StepDao stepDao() {
    // Same lazy creation under the database lock.
    if (_stepDao != null) {
      return _stepDao;
    } else {
      synchronized(this) {
        if(_stepDao == null) {
          _stepDao = new StepDao_Impl(this);
        }
        return _stepDao;
      }
    }
  }

  @Override
  public SurfaceDao surfaceDao() {
    // Last accessor, same pattern: one SurfaceDao_Impl per database.
    if (_surfaceDao != null) {
      return _surfaceDao;
    } else {
      synchronized(this) {
        if(_surfaceDao == null) {
          _surfaceDao = new SurfaceDao_Impl(this);
        }
        return _surfaceDao;
      }
    }
  }
}
