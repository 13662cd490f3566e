/*
 * Reads and counts stored beacons per surface id, deletes all of them, or inserts a list.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

public interface BeaconDao {
    List<Beacon> getAll(String surfaceId);

    int count(String surfaceId);

    void deleteAll();

    void insertAll(List<Beacon> beacon);
}
