/*
 * Static helpers on geographic points: a point-in-polygon test on raw latitude and longitude, and
 * a great-circle distance on a sphere of radius EARTH_RADIUS.
 */
package io.pellatro.mapwizesdk.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.LatLngFloor;

import java.util.List;

public class GeometryUtils {

    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Ray casting on the polygon ring (longitude as x, latitude as y).
     */
    public static boolean pointInside(LatLngFloor point, List<LatLng> polygon) {
        boolean inside = false;
        double x = point.getLongitude();
        double y = point.getLatitude();
        // j trails i by one vertex and starts at the last one, so the edge from the last vertex
        // back to the first closes the ring; an empty list returns false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double xi = polygon.get(i).getLongitude(), yi = polygon.get(i).getLatitude();
            double xj = polygon.get(j).getLongitude(), yj = polygon.get(j).getLatitude();
            // The first test keeps only edges that cross the point's horizontal line, which also
            // rules out yi == yj before the division; each crossing right of x flips the result.
            // The point's floor plays no part.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Great-circle (haversine) distance in meters.
     */
    public static double getDistance(LatLng from, LatLng to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(to.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: one degree of latitude gives a ≈ 7.6e-5 and a distance of about 111195 m.
        return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
