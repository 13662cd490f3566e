/*
 * Pairs a destination wrapper with the distance and travel time measured to it, and exposes the
 * destination's fields directly instead of through the wrapper.
 */
package io.pellatro.mapwizesdk.api;

/**
 * One destination of a distance request with its distance (m) and travel time (s).
 */
public class DirectionPointWrapperAndDistance {

    private DirectionPointWrapper to;
    private Double distance;
    private Double traveltime;

    DirectionPointWrapperAndDistance(DirectionPointWrapper to, Double distance, Double traveltime) {
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
    }

    /**
     * Each location getter delegates to the wrapped destination, so to must be non-null or these
     * getters throw NullPointerException.
     */
    public Double getLatitude() {
        return to.getLatitude();
    }

    public Double getLongitude() {
        return to.getLongitude();
    }

    public Double getFloor() {
        return to.getFloor();
    }

    public String getPlaceId() {
        return to.getPlaceId();
    }

    public String getPlaceListId() {
        return to.getPlaceListId();
    }

    public String getVenueId() {
        return to.getVenueId();
    }

    public Double getDistance() {
        return distance;
    }

    public Double getTraveltime() {
        return traveltime;
    }
}
