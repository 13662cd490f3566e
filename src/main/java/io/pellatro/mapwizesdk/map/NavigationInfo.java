/*
 * Holds one navigation progress report: the remaining figures, a location delta, the distance from
 * the route, and both the reported and the constrained user location. Getters are public but
 * setters are package-private, so only code in the map package fills it in.
 */
package io.pellatro.mapwizesdk.map;

import io.indoorlocation.core.IndoorLocation;

/**
 * Progress of a navigation: remaining distance (m) and duration (s), and how far the user is from
 * the route.
 */
public class NavigationInfo {

    /**
     * Boxed, so each of these stays null until its setter runs; distanceFromRoute is a primitive
     * and reads 0 until set.
     */
    private Double distance;
    private Double duration;
    private Double locationDelta;
    private double distanceFromRoute;
    private IndoorLocation reportedLocation;
    private IndoorLocation constrainedLocation;

    public Double getDistance() {
        return distance;
    }

    void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDuration() {
        return duration;
    }

    void setDuration(Double duration) {
        this.duration = duration;
    }

    public Double getLocationDelta() {
        return locationDelta;
    }

    void setLocationDelta(Double locationDelta) {
        this.locationDelta = locationDelta;
    }

    public double getDistanceFromRoute() {
        return distanceFromRoute;
    }

    void setDistanceFromRoute(double distanceFromRoute) {
        this.distanceFromRoute = distanceFromRoute;
    }

    public IndoorLocation getReportedLocation() {
        return reportedLocation;
    }

    void setReportedLocation(IndoorLocation reportedLocation) {
        this.reportedLocation = reportedLocation;
    }

    public IndoorLocation getConstrainedLocation() {
        return constrainedLocation;
    }

    void setConstrainedLocation(IndoorLocation constrainedLocation) {
        this.constrainedLocation = constrainedLocation;
    }
}
