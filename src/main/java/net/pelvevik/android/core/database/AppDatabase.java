/*
 * Room database declaring seven DAO accessors; AppDatabase_Impl creates each DAO on first use and
 * then returns that same instance.
 */
package net.pelvevik.android.core.database;

import androidx.room.RoomDatabase;

/**
 * The SDK's Room database; its implementation is {@link AppDatabase_Impl}
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Callers reach the tables only through these DAO methods.
     */
    public abstract BeaconDao beaconDao();

    public abstract BluetoothObservationDao bluetoothObservationDao();

    public abstract LogLineDao logLineDao();

    public abstract PositionDao positionDao();

    public abstract SettingsDao settingsDao();

    public abstract StepDao stepDao();

    public abstract SurfaceDao surfaceDao();
}
