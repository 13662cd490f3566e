/*
 * Keeps string values in private-mode SharedPreferences: one growing text of entries, plus two
 * single values, primary and secondary, each mirrored in an in-memory cache. Getters fill the
 * cache on first read and return it afterwards, while setters update the cache and storage
 * together. Writes go through apply(), so later reads through SharedPreferences see the new value
 * at once while the disk write finishes in the background.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 *
 * This class is used to provide an access to persistent storage of data. It saves key and value pairs and
 * also provides an append only interface to it. Internally it uses the {@code SharedPreferences}
 * interface.
 *
 */
final class PreferenceStore {

    /**
     * Null means not yet loaded; if nothing is stored either, each getPrimary call reads storage
     * again.
     */
    private String cachedPrimary;
    private String cachedSecondary;

    // Append the key and value to the stored value
    public void appendValue(Context context, String key, String value) {
        // Read-modify-write: the whole stored text is read, extended and written back as one
        // value.
        String storedValue = readStoredValue(context);

        if (storedValue == null) {
            storedValue = "";
        }

        // Each entry is key, separator, value and terminator. With nothing stored, the first call
        // yields a single entry, and each later call adds one more after it.
        String newValue = storedValue + key + MonitoringInfo.decode("") + value + EventTask.decode("");

        writeValue(context, MonitoringInfo.decode(""), newValue);
    }

    public String readStoredValue(Context context) {
        return readValue(context, EventTask.decode(""));
    }

    public void clearStored(Context context) {
        removePref(context, MonitoringInfo.decode(""));
    }

    public void setPrimary(Context context, String value) {
        cachedPrimary = value;
        writeValue(context, EventTask.decode(""), value);
    }

    public String getPrimary(Context context) {
        if (cachedPrimary == null) {
            cachedPrimary = readValue(context, MonitoringInfo.decode(""));
        }

        return cachedPrimary;
    }

    public void setSecondary(Context context, String value) {
        cachedSecondary = value;
        writeValue(context, EventTask.decode(""), value);
    }

    public String getSecondary(Context context) {
        if (cachedSecondary == null) {
            cachedSecondary = readValue(context, MonitoringInfo.decode(""));
        }

        return cachedSecondary;
    }

    public void clearSecondary(Context context) {
        // Clearing the cache forces the next getSecondary to read from storage instead of
        // returning the old value.
        cachedSecondary = null;
        removePref(context, EventTask.decode(""));
    }

    private void removePref(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(EventTask.decode(""), Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    private void writeValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(EventTask.decode(""), Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String readValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(MonitoringInfo.decode(""), Context.MODE_PRIVATE);

        // Returns null when the key is absent.
        return sharedPref.getString(key, null);
    }

}
