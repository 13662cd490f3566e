/*
 * Inserts positions singly, reads a list back, counts them and deletes them by integer keys.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.Position;

public interface PositionDao {
    void insert(Position position);

    List<Position> getBatch();

    int count();

    void deleteItems(List<Integer> integers);
}
