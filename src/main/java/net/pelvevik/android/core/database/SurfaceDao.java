/*
 * Bulk-inserts surfaces and reads back every surface stored under an app key.
 */
package net.pelvevik.android.core.database;

import java.util.List;

import net.pelvevik.android.core.modules.Surface;

public interface SurfaceDao {
    void insertAll(List<Surface> surfaces);

    List<Surface> getAll(String appKey);
}
