/*
 * Turns two direction points into a direction using only data in the local store. Each point is
 * resolved to a coordinate, floor and venue, and the venue's raw graph is built for the mode. The
 * two points are inserted as nodes, a cheapest-path search runs over directed edges, and the
 * resulting edge list is cut into one route per floor. When a point, the graph or a path is
 * missing, computeDirection returns null instead of throwing.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONException;

/**
 * Computes a direction on the routing graph of a venue stored offline. Gives null when the
 * points or the graph are not available locally, so the caller asks the server instead.
 */
class OfflineDirections {

    static Direction computeDirection(LocalStore store, DirectionPoint from, DirectionPoint to, DirectionMode mode) throws JSONException {
        DirectionPointWrapper fromWrapper = from.toDirectionWrapper();
        DirectionPointWrapper toWrapper = to.toDirectionWrapper();
        Located start = locate(store, fromWrapper);
        Located end = locate(store, toWrapper);
        if (start == null || end == null) {
            return null;
        }
        // The venue comes from whichever point knows it, start first, so a bare coordinate takes
        // the other point's venue; two different venue ids give null.
        String venueId = start.venueId != null ? start.venueId : end.venueId;
        if (venueId == null || (end.venueId != null && !end.venueId.equals(venueId))) {
            return null;
        }
        RawGraph rawGraph = store.getGraph(venueId);
        if (rawGraph == null) {
            return null;
        }
        Graph graph = GraphBuilder.buildGraph(rawGraph, mode);
        GraphNode startNode = new GraphNode("start", start.latLng, null, start.floor, true);
        GraphNode endNode = new GraphNode("end", end.latLng, null, end.floor, true);
        GraphBuilder.insertNode(graph, startNode);
        GraphBuilder.insertNode(graph, endNode);
        // The search needs both inserted nodes in the graph; when insertNode leaves either one
        // out, no search is attempted.
        if (!graph.nodes.contains(startNode) || !graph.nodes.contains(endNode)) {
            return null;
        }
        List<GraphEdge> path = shortestPath(graph, startNode, endNode);
        if (path == null) {
            return null;
        }
        return toDirection(fromWrapper, toWrapper, startNode, path, mode);
    }

    private static class Located {
        LatLng latLng;
        Double floor;
        String venueId;
    }

    /**
     * A place id wins over coordinates: the place must be stored locally, its entrance is
     * preferred over its marker, and the floor and venue come from the place.
     */
    private static Located locate(LocalStore store, DirectionPointWrapper wrapper) {
        Located located = new Located();
        if (wrapper.getPlaceId() != null) {
            Place place = store.getPlace(wrapper.getPlaceId());
            if (place == null) {
                return null;
            }
            LatLngFloor coordinate = place.getEntranceCoordinate() != null ? place.getEntranceCoordinate() : place.getMarkerCoordinate();
            if (coordinate == null) {
                return null;
            }
            located.latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            located.floor = place.getFloor();
            located.venueId = place.getVenueId();
            return located;
        }
        // Without a place id, both latitude and longitude are required; floor and venue may stay
        // null.
        if (wrapper.getLatitude() == null || wrapper.getLongitude() == null) {
            return null;
        }
        located.latLng = new LatLng(wrapper.getLatitude(), wrapper.getLongitude());
        located.floor = wrapper.getFloor();
        located.venueId = wrapper.getVenueId();
        return located;
    }

    /**
     * Dijkstra on the edge weights; null when the end cannot be reached.
     */
    private static List<GraphEdge> shortestPath(Graph graph, GraphNode start, GraphNode end) {
        // Identity maps match the exact node objects held by the edges, including the two inserted
        // point nodes, whatever GraphNode's equals does.
        Map<GraphNode, List<GraphEdge>> outgoing = new IdentityHashMap<>();
        // Edges are only followed from their from node to their to node, so passing both ways
        // needs two edges.
        for (GraphEdge edge : graph.edges) {
            List<GraphEdge> edges = outgoing.get(edge.from);
            if (edges == null) {
                edges = new ArrayList<>();
                outgoing.put(edge.from, edges);
            }
            edges.add(edge);
        }
        Map<GraphNode, Double> costs = new IdentityHashMap<>();
        Map<GraphNode, GraphEdge> reachedBy = new IdentityHashMap<>();
        // Entries are {node, cost} pairs ordered by cost; the same node can be queued several
        // times.
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        costs.put(start, 0.0);
        queue.add(new Object[]{start, 0.0});
        while (!queue.isEmpty()) {
            Object[] item = queue.poll();
            GraphNode node = (GraphNode) item[0];
            double cost = (Double) item[1];
            // An entry costing more than the best known cost for its node has been superseded and
            // is skipped.
            if (cost > costs.get(node)) {
                continue;
            }
            // The end counts as reached only when polled. Example: with edges start→A of 2, A→end
            // of 3 and start→end of 10, the end is queued at 10 and then at 5; the entry at 5
            // comes out first and gives start→A→end.
            if (node == end) {
                List<GraphEdge> path = new ArrayList<>();
                // Following reachedBy back from the end collects the edges last to first, so the
                // list is reversed afterwards.
                for (GraphNode current = end; current != start; current = reachedBy.get(current).from) {
                    path.add(reachedBy.get(current));
                }
                Collections.reverse(path);
                return path;
            }
            List<GraphEdge> edges = outgoing.get(node);
            if (edges == null) {
                continue;
            }
            for (GraphEdge edge : edges) {
                double next = cost + edge.weight;
                Double known = costs.get(edge.to);
                if (known == null || next < known) {
                    costs.put(edge.to, next);
                    reachedBy.put(edge.to, edge);
                    queue.add(new Object[]{edge.to, next});
                }
            }
        }
        return null;
    }

    /**
     * One route per run of nodes on the same floor; edges between floors are the connectors.
     */
    private static Direction toDirection(DirectionPointWrapper from, DirectionPointWrapper to, GraphNode start, List<GraphEdge> path, DirectionMode mode) {
        // Totals include every edge, connectors too, while the per-route sums below leave
        // connector edges out.
        double totalDistance = 0;
        double totalTime = 0;
        for (GraphEdge edge : path) {
            totalDistance += edge.distance;
            totalTime += GraphBuilder.durationFromSpeed(edge.distance, edge.speed);
        }
        List<Route> routes = new ArrayList<>();
        List<LatLng> points = new ArrayList<>();
        points.add(start.getLatLng());
        double distance = 0;
        double time = 0;
        double elapsed = 0;
        Double fromFloor = null;
        Double floor = start.getFloor();
        for (int i = 0; i < path.size(); i++) {
            GraphEdge edge = path.get(i);
            double edgeTime = GraphBuilder.durationFromSpeed(edge.distance, edge.speed);
            elapsed += edgeTime;
            // Null-safe comparison: null to null is no change, but null to a floor, or a floor to
            // null, is one.
            boolean floorChange = floor == null ? edge.to.getFloor() != null : !floor.equals(edge.to.getFloor());
            if (floorChange) {
                // This closes the route for the floor being left. Its timeToEnd counts the
                // connector: with a total of 100, elapsed 60 and a connector of 20, it gets 100 −
                // 60 + 20 = 60.
                routes.add(route(floor, fromFloor, edge.to.getFloor(), routes.isEmpty(), false, time, totalTime - elapsed + edgeTime, distance, points));
                fromFloor = floor;
                floor = edge.to.getFloor();
                // The new route starts empty, and the connector's end point added below becomes
                // its first point.
                points = new ArrayList<>();
                distance = 0;
                time = 0;
            } else {
                distance += edge.distance;
                time += edgeTime;
            }
            points.add(edge.to.getLatLng());
        }
        // The last route is marked as the end with nothing left to travel; it is also the start
        // when no floor changed.
        routes.add(route(floor, fromFloor, null, routes.isEmpty(), true, time, 0, distance, points));
        // Each route holds at least one point, so the overall bounds never come from an empty
        // list.
        List<LatLng> all = new ArrayList<>();
        for (Route route : routes) {
            all.addAll(route.getPath());
        }
        return new Direction(from, to, totalDistance, totalTime, routes, bounds(all), new ArrayList<>(), new ArrayList<>(), mode);
    }

    private static Route route(Double floor, Double fromFloor, Double toFloor, boolean isStart, boolean isEnd, double time, double timeToEnd,
                               double distance, List<LatLng> path) {
        return new Route(floor, fromFloor, toFloor, isStart, isEnd, time, timeToEnd, bounds(path), distance,
                null, null, path, null, null, null);
    }

    private static LatLngBounds bounds(List<LatLng> points) {
        // The extremes start inverted, so the first point sets all four sides.
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng point : points) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
        }
        return LatLngBounds.from(north, east, south, west);
    }
}
