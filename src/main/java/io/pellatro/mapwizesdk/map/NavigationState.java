/*
 * Holds one running navigation: the direction, destination point, options and mode it was started
 * with, plus a copy of each route's path and a traveled distance that starts at zero.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

/**
 * A running navigation: its direction and destination, and per route the part of the path still
 * ahead of the user (routeLines).
 */
class NavigationState {

    final Direction direction;
    final DirectionPoint point;
    final DirectionOptions options;
    final DirectionMode mode;
    /**
     * Keys keep the order of direction.getRoutes(), and each value is its own ArrayList copy of
     * the route's path, so shortening it leaves route.getPath() as it was.
     */
    final Map<Route, List<LatLng>> routeLines = new LinkedHashMap<>();
    /**
     * Stays at 0 until setTraveledDistance is called.
     */
    private double traveledDistance;

    NavigationState(Direction direction, DirectionPoint point, DirectionOptions options, DirectionMode mode) {
        this.direction = direction;
        this.point = point;
        this.options = options;
        this.mode = mode;
        for (Route route : direction.getRoutes()) {
            routeLines.put(route, new ArrayList<>(route.getPath()));
        }
    }

    double getTraveledDistance() {
        return traveledDistance;
    }

    void setTraveledDistance(double traveledDistance) {
        this.traveledDistance = traveledDistance;
    }
}
