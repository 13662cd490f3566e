/*
 * Read-only record of a stored venue universe and its zoom range; only code in this package can
 * create one.
 */
package io.pellatro.mapwizesdk.api;

/**
 * A venue universe stored for offline use between two zoom levels.
 */
public class OfflineRegion {

    private Venue venue;
    private Universe universe;
    private int minZoom;
    private int maxZoom;

    OfflineRegion(Venue venue, Universe universe, int minZoom, int maxZoom) {
        this.venue = venue;
        this.universe = universe;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public Venue getVenue() {
        return venue;
    }

    public Universe getUniverse() {
        return universe;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public String toString() {
        // Prints venue id, universe id and zoom range, e.g. zooms 15 and 19 give "[15-19]"; venue
        // and universe must be non-null here.
        return venue.getId() + "/" + universe.getId() + " [" + minZoom + "-" + maxZoom + "]";
    }
}
