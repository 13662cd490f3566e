/*
 * Immutable snapshot of a Position, copying its local x and y, latitude, longitude, timestamp,
 * surface and floor at construction. Later setter calls on that Position do not change it, and its
 * calcTime and sequenceNumber are not carried over.
 */
package net.pelvevik.android.core;

/**
 * <p>A class encapsulating position information in a more user friendly format than {@link Position}</p>
 */
public final class Location {

    private final double x;
    private final double y;
    private final double latitude;
    private final double longitude;
    private final long timestamp;
    private final String surfaceId;
    /**
     * Null when the source Position had no floor set.
     */
    private final Integer floor;

    /**
     * The position must be non-null, or the first getter call throws.
     */
    public Location(Position position) {
        this.x = position.getX();
        this.y = position.getY();
        this.latitude = position.getLat();
        this.longitude = position.getLng();
        this.timestamp = position.getTimestamp();
        this.surfaceId = position.getSurfaceId();
        this.floor = position.getFloor();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getFloor() {
        return floor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSurfaceId() {
        return surfaceId;
    }
}
