/*
 * snap looks for the closest projected point on every segment of each route allowed on the
 * location's floor. It then walks the routes in order, summing the distance up to that point and
 * rewriting each route's remaining line in the shared state. Earlier routes get empty lines, the
 * matched route is cut at the snapped point, and later routes keep their full path.
 */
package io.pellatro.mapwizesdk.map;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the user location on the nearest point of the navigation route on the user's floor, and
 * updates the traveled distance and the route still ahead.
 */
class NavigationSnapper {

    static IndoorLocation snap(NavigationState state, IndoorLocation location) {
        List<Route> routes = state.direction.getRoutes();
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        int bestRoute = -1;
        int bestSegment = 0;
        LatLng bestPoint = null;
        double bestDistance = Double.MAX_VALUE;
        for (int r = 0; r < routes.size(); r++) {
            Route route = routes.get(r);
            // A null floor on either side matches any floor; otherwise the route's floor must
            // equal the location's floor.
            if (location.getFloor() != null && route.getFloor() != null && !route.getFloor().equals(location.getFloor())) {
                continue;
            }
            List<LatLng> path = route.getPath();
            for (int s = 0; s + 1 < path.size(); s++) {
                LatLng projected = project(position, path.get(s), path.get(s + 1));
                double distance = GeometryUtils.getDistance(position, projected);
                // The strict comparison keeps the earliest route and segment among equally close
                // candidates.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestRoute = r;
                    bestSegment = s;
                    bestPoint = projected;
                }
            }
        }
        // When no allowed route has a segment (routes only on other floors, or paths under two
        // points), the location comes back unchanged and the state is not touched.
        if (bestPoint == null) {
            return location;
        }
        double traveled = 0;
        for (int r = 0; r < routes.size(); r++) {
            List<LatLng> path = routes.get(r).getPath();
            if (r < bestRoute) {
                traveled += length(path, path.size() - 1);
                state.routeLines.put(routes.get(r), new ArrayList<>());
            } else if (r == bestRoute) {
                // Example: after a first route of length 10, with segments 0→1 of 5 and 1→2 of 3,
                // snapped 2 past point 2, traveled = 10 + 8 + 2 = 20.
                traveled += length(path, bestSegment) + GeometryUtils.getDistance(path.get(bestSegment), bestPoint);
                List<LatLng> ahead = new ArrayList<>();
                ahead.add(bestPoint);
                ahead.addAll(path.subList(bestSegment + 1, path.size()));
                state.routeLines.put(routes.get(r), ahead);
            } else {
                state.routeLines.put(routes.get(r), new ArrayList<>(path));
            }
        }
        state.setTraveledDistance(traveled);
        // Copying the Location keeps its time, accuracy and other fields; only latitude and
        // longitude are replaced, and the original floor is kept.
        Location snapped = new Location(location);
        snapped.setLatitude(bestPoint.getLatitude());
        snapped.setLongitude(bestPoint.getLongitude());
        return new IndoorLocation(snapped, location.getFloor());
    }

    // Length of the path up to its point at index end
    private static double length(List<LatLng> path, int end) {
        double length = 0;
        // Sums segment lengths from point 0 to point end; an end of 0, or -1 for an empty path,
        // gives 0.
        for (int i = 0; i < end; i++) {
            length += GeometryUtils.getDistance(path.get(i), path.get(i + 1));
        }
        return length;
    }

    // Nearest point of segment a-b, on a plane with longitudes scaled by cos(latitude)
    private static LatLng project(LatLng p, LatLng a, LatLng b) {
        double cosLat = Math.cos(Math.toRadians(a.getLatitude()));
        double ax = (b.getLongitude() - a.getLongitude()) * cosLat;
        double ay = b.getLatitude() - a.getLatitude();
        double px = (p.getLongitude() - a.getLongitude()) * cosLat;
        double py = p.getLatitude() - a.getLatitude();
        double len2 = ax * ax + ay * ay;
        // t is the position along the segment, clamped to 0..1 so the result stays between a and
        // b, and a zero-length segment returns a. Example: a=(0,0), b=(0,2), p=(1,1) as (lat, lng)
        // give t=0.5 and the point (0,1).
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * ax + py * ay) / len2));
        return new LatLng(a.getLatitude() + t * ay, a.getLongitude() + t * ax / cosLat);
    }
}
