/*
 * Hands out each of the seven DAOs by forwarding to the AppDatabase given at construction, so
 * callers reach them through one object.
 */
package net.pelvevik.android.core.database;

/**
 * Delegates DAO access to the wrapped {@link AppDatabase}.
 */
public final class AppDatabaseWrapper {

    private final AppDatabase appDatabase;

    /**
     * The database is stored unchecked; a null argument only fails on the first DAO call.
     */
    public AppDatabaseWrapper(AppDatabase db) {
        appDatabase = db;
    }

    public LogLineDao logLineDao() {
        return appDatabase.logLineDao();
    }

    public SurfaceDao surfaceDao() {
        return appDatabase.surfaceDao();
    }

    public SettingsDao settingsDao() {
        return appDatabase.settingsDao();
    }

    public BeaconDao beaconDao() {
        return appDatabase.beaconDao();
    }

    public StepDao stepDao() {
        return appDatabase.stepDao();
    }

    public PositionDao positionDao() {
        return appDatabase.positionDao();
    }

    public BluetoothObservationDao bluetoothObservationDao() {
        return appDatabase.bluetoothObservationDao();
    }
}
