/*
 * Inserts steps singly, reads a list back, counts them and deletes them by integer keys.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.modules.Step;

public interface StepDao {
    void insert(Step step);

    List<Step> getBatch();

    int count();

    void deleteItems(List<Integer> integers);
}
