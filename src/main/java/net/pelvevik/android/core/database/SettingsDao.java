/*
 * Inserts a settings record and reads one back by its string id.
 */
package net.pelvevik.android.core.database;

import net.pelvevik.android.core.modules.Settings;

public interface SettingsDao {
    void insert(Settings setting);

    Settings get(String id);
}
