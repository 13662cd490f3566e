/*
 * Mutable holder for distance, speed, heading, timestamp, confidence and a ready flag, read and
 * written only through plain accessors with no validation.
 */
package net.pelvevik.android.ips;

final class MotionState {
    private double distance;
    private double speed;
    private double heading;
    private long timestamp;
    /**
     * Starts false and changes only through setReady; the numeric fields start at zero.
     */
    private boolean ready = false;
    private double confidence;

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isReady() {
        return ready;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public double getDistance() {
        return distance;
    }

    public double getSpeed() {
        return speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
