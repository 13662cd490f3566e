/*
 * Mutable position record built from a computed fix. The constructor fills the time, local x and
 * y, surface, calculation time and sequence number. Latitude, longitude and floor keep their
 * defaults until set through the setters. Location copies from this record, so values must be set
 * before a Location is built for them to appear there.
 */
package net.pelvevik.android.core;

import net.pelvevik.android.core.events.EventTask;

public final class Position implements PositionData {
    private double x;
    private double y;
    /**
     * Stays 0.0, like lng, until setLat or setLng is called, so an unset coordinate reads the same
     * as a real zero.
     */
    private double lat;
    private double lng;
    private String surfaceId;
    private long calcTime;
    private long timestamp;
    /**
     * Boxed so that a missing floor reads as null; the constructor never sets it.
     */
    private Integer floor;
    private int sequenceNumber;

    public Position (long timestamp, double x, double y, String surfaceId, long calcTime, int sequenceNumber) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.surfaceId = surfaceId;
        this.calcTime = calcTime;
        this.sequenceNumber = sequenceNumber;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Integer getFloor() {
        return floor;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCalcTime() {
        return calcTime;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setX (double x) {
        this.x = x;
    }

    public void setY (double y) {
        this.y = y;
    }

    public void setLat (double lat) {
        this.lat = lat;
    }

    public void setLng (double lng) {
        this.lng = lng;
    }

    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSurfaceId (String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public void setCalcTime (long calcTime) {
        this.calcTime = calcTime;
    }

    public void setFloor (Integer floor) {
        this.floor = floor;
    }

    public void setSequenceNumber (int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString () {
        // Alternates decoded text with the fields in the order x, y, lat, lng, surfaceId,
        // calcTime, timestamp, sequenceNumber; floor is not included.
        return EventTask.decode("") + x + EventTask.decode("") + y +
                EventTask.decode("") + lat + EventTask.decode("") +
                lng + EventTask.decode("") + surfaceId +
                EventTask.decode("") + calcTime + EventTask.decode("") +
                timestamp + EventTask.decode("") + sequenceNumber;
    }

}
