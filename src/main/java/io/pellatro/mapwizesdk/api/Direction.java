/*
 * Holds a finished route answer read-only: the two endpoints, the totals, the routes per floor,
 * the map bounds, the waypoints, the mode and any nested sub-directions.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * A computed route: its parts per floor (routes), total distance (m) and travel time (s).
 */
public class Direction {

    private DirectionPointWrapper from;
    private DirectionPointWrapper to;
    private double distance;
    private double traveltime;
    private List<Route> routes;
    private LatLngBounds bounds;
    private List<DirectionPointWrapper> waypoints;
    private List<Direction> subdirections;
    private DirectionMode mode;

    /**
     * Package-private, so only code in this package builds a Direction. The lists are kept as
     * given, not copied, and the getters hand back those same references.
     */
    Direction(DirectionPointWrapper from, DirectionPointWrapper to, double distance, double traveltime, List<Route> routes,
              LatLngBounds bounds, List<DirectionPointWrapper> waypoints, List<Direction> subdirections, DirectionMode mode) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
        this.mode = mode;
    }

    public DirectionPointWrapper getFrom() {
        return from;
    }

    public DirectionPointWrapper getTo() {
        return to;
    }

    public double getDistance() {
        return distance;
    }

    public double getTraveltime() {
        return traveltime;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this Direction.
     */
    public List<Route> getRoutes() {
        return routes;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    /**
     * Each element is itself a Direction, so the structure can nest to any depth.
     */
    public List<Direction> getSubdirections() {
        return subdirections;
    }

    public DirectionMode getMode() {
        return mode;
    }
}
