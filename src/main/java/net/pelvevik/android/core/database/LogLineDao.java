/*
 * Inserts log lines singly, reads a list back, counts them and deletes them by integer keys.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.modules.LogLine;

public interface LogLineDao {
    void insert(LogLine line);

    List<LogLine> getBatch();

    int count();

    void deleteItems(List<Integer> integers);
}
