package net.pelvevik.android.core;

/**
 * Implement this interface to be notified of location updates
 *
 * @see Location
 */
public interface LocationListener {
    /**
     * This is called when a new {@link Location} is available
     *
     * @param location Indicates the latest position information
     */
    void onLocation(Location location);
}
