/*
 * Inserts Bluetooth observations one at a time, reads a list back, counts them and deletes them by
 * integer keys.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.modules.BluetoothObservation;

public interface BluetoothObservationDao {
    void insert(BluetoothObservation data);

    List<BluetoothObservation> getBatch();

    int count();

    void deleteItems(List<Integer> integers);
}
