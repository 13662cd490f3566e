// Stand-in for the map server's wayfinding (directions, distances): Dijkstra over the walkable graph of mapserver-data.json.
package stubs.mapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import stubs.mapserver.MapServer.Fail;
import stubs.mapserver.MapServer.Req;

class Wayfinding {

    private static final double FLOOR_HEIGHT = 4;
    private static final double ELEVATOR_WAIT = 20;

    private final MapApi api;

    Wayfinding(MapServer s, MapApi api) {
        this.api = api;
        s.route("POST", "v1/directions", r -> directions(r, r.json().getAsJsonObject()));
        s.route("POST", "v1/distances", r -> distances(r, r.json().getAsJsonObject()));
    }

    private static class Edge {
        int a;
        int b;
        String kind;
        double distance;
        double time;
    }

    /** A point of the request, placed in a venue. */
    private static class Point {
        JsonObject wrapper;
        String venueId;
        double lat;
        double lng;
        double floor;
        int node;
    }

    /** The graph of one venue for one direction mode, plus the nodes snapped for a request. */
    private static class Graph {
        final List<double[]> nodes = new ArrayList<>();
        final List<List<Edge>> out = new ArrayList<>();
        final List<Edge> edges = new ArrayList<>();
        final Map<Edge, List<Integer>> snapped = new HashMap<>();
        final JsonObject mode;

        Graph(MapApi api, String venueId, JsonObject mode) {
            this.mode = mode;
            Map<String, Integer> index = new HashMap<>();
            JsonObject graph = api.data.getAsJsonObject("graph");
            for (JsonElement e : graph.getAsJsonArray("nodes")) {
                JsonArray n = e.getAsJsonArray();
                if (venueId.equals(n.get(1).getAsString())) {
                    index.put(n.get(0).getAsString(), node(n.get(2).getAsDouble(), n.get(3).getAsDouble(), n.get(4).getAsDouble()));
                }
            }
            List<String> avoid = MapApi.strings(mode.getAsJsonArray("avoid"));
            for (JsonElement e : graph.getAsJsonArray("edges")) {
                JsonArray n = e.getAsJsonArray();
                Integer a = index.get(n.get(0).getAsString());
                Integer b = index.get(n.get(1).getAsString());
                if (a != null && b != null && !avoid.contains(n.get(2).getAsString())) {
                    edges.add(link(a, b, n.get(2).getAsString()));
                }
            }
        }

        int node(double lat, double lng, double floor) {
            nodes.add(new double[]{lat, lng, floor});
            out.add(new ArrayList<>());
            return nodes.size() - 1;
        }

        /** Joins two nodes both ways; floor changes add their height, lifts their wait. */
        Edge link(int a, int b, String kind) {
            double[] p = nodes.get(a);
            double[] q = nodes.get(b);
            double climb = FLOOR_HEIGHT * Math.abs(p[2] - q[2]);
            Edge e = null;
            for (int[] ends : new int[][]{{a, b}, {b, a}}) {
                e = new Edge();
                e.a = ends[0];
                e.b = ends[1];
                e.kind = kind;
                e.distance = haversine(p, q) + ("stairs".equals(kind) ? 2 * climb : climb);
                e.time = e.distance * 3.6 / mode.get("averageSpeed").getAsDouble() + ("elevator".equals(kind) ? ELEVATOR_WAIT : 0);
                out.get(ends[0]).add(e);
            }
            return e;
        }

        /** Adds the point and its projection on the nearest edge of its floor; -1 when that floor has none. */
        int snap(Point p) {
            Edge best = null;
            double[] bestQ = null;
            double bestD = Double.MAX_VALUE;
            for (Edge e : edges) {
                double[] u = nodes.get(e.a);
                double[] v = nodes.get(e.b);
                if (u[2] != p.floor || v[2] != p.floor) {
                    continue;
                }
                double cos = Math.cos(Math.toRadians(u[0]));
                double ax = (v[1] - u[1]) * cos;
                double ay = v[0] - u[0];
                double len2 = ax * ax + ay * ay;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.lng - u[1]) * cos * ax + (p.lat - u[0]) * ay) / len2));
                double[] q = {u[0] + t * ay, u[1] + t * ax / cos, p.floor};
                double d = haversine(q, new double[]{p.lat, p.lng});
                if (d < bestD) {
                    bestD = d;
                    best = e;
                    bestQ = q;
                }
            }
            if (best == null) {
                return -1;
            }
            int q = node(bestQ[0], bestQ[1], bestQ[2]);
            link(best.a, q, best.kind);
            link(q, best.b, best.kind);
            for (int other : snapped.computeIfAbsent(best, k -> new ArrayList<>())) {
                link(other, q, best.kind);
            }
            snapped.get(best).add(q);
            int n = node(p.lat, p.lng, p.floor);
            link(n, q, "door");
            return n;
        }

        /** Dijkstra on travel time: for each node the edge it is reached by. */
        Edge[] reach(int start, double[] time) {
            Edge[] by = new Edge[nodes.size()];
            Arrays.fill(time, Double.POSITIVE_INFINITY);
            time[start] = 0;
            PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
            queue.add(new double[]{start, 0});
            while (!queue.isEmpty()) {
                double[] item = queue.poll();
                int n = (int) item[0];
                if (item[1] > time[n]) {
                    continue;
                }
                for (Edge e : out.get(n)) {
                    if (time[n] + e.time < time[e.b]) {
                        time[e.b] = time[n] + e.time;
                        by[e.b] = e;
                        queue.add(new double[]{e.b, time[e.b]});
                    }
                }
            }
            return by;
        }

        static List<Edge> path(Edge[] by, int start, int end) {
            List<Edge> path = new ArrayList<>();
            for (int n = end; n != start; n = by[n].a) {
                path.add(by[n]);
            }
            Collections.reverse(path);
            return path;
        }
    }

    static double haversine(double[] p, double[] q) {
        double dLat = Math.toRadians(q[0] - p[0]);
        double dLng = Math.toRadians(q[1] - p[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /*
     * Request points: a place (its entrance), each place of a place list, a venue, or a coordinate.
     */

    private List<Point> points(Req r, JsonObject w) {
        List<Point> points = new ArrayList<>();
        if (MapApi.str(w, "placeId") != null) {
            points.add(place(r, w, MapApi.str(w, "placeId")));
        } else if (MapApi.str(w, "placeListId") != null) {
            JsonObject list = api.placelists.get(MapApi.str(w, "placeListId"));
            if (list == null || !api.visible(r, list)) {
                throw new Fail(404, "Unknown place list " + MapApi.str(w, "placeListId"));
            }
            for (String id : MapApi.strings(list.getAsJsonArray("placeIds"))) {
                if (api.visible(r, api.places.get(id))) {
                    points.add(place(r, w, id));
                }
            }
        } else if (w.has("latitude") || w.has("lat")) {
            Point p = new Point();
            p.wrapper = w;
            p.lat = (w.has("latitude") ? w.get("latitude") : w.get("lat")).getAsDouble();
            p.lng = (w.has("longitude") ? w.get("longitude") : w.has("lng") ? w.get("lng") : w.get("lon")).getAsDouble();
            p.venueId = MapApi.str(w, "venueId") != null ? MapApi.str(w, "venueId") : venueAt(p.lat, p.lng);
            JsonObject v = api.venue(r, p.venueId);
            p.floor = w.has("floor") && !w.get("floor").isJsonNull() ? w.get("floor").getAsDouble() : v.get("defaultFloor").getAsDouble();
            points.add(p);
        } else if (MapApi.str(w, "venueId") != null) {
            JsonObject v = api.venue(r, MapApi.str(w, "venueId"));
            Point p = new Point();
            p.wrapper = w;
            p.venueId = MapApi.str(v, "_id");
            p.lat = v.getAsJsonObject("marker").get("latitude").getAsDouble();
            p.lng = v.getAsJsonObject("marker").get("longitude").getAsDouble();
            p.floor = v.get("defaultFloor").getAsDouble();
            points.add(p);
        }
        if (points.isEmpty()) {
            throw new Fail(400, "Direction point without place, place list, venue or coordinates");
        }
        return points;
    }

    private Point place(Req r, JsonObject w, String id) {
        JsonObject place = api.places.get(id);
        if (place == null || !api.visible(r, place)) {
            throw new Fail(404, "Unknown place " + id);
        }
        JsonObject at = place.has("entrance") ? place.getAsJsonObject("entrance") : place.getAsJsonObject("marker");
        Point p = new Point();
        p.wrapper = w;
        p.venueId = MapApi.str(place, "venueId");
        p.lat = at.get("latitude").getAsDouble();
        p.lng = at.get("longitude").getAsDouble();
        p.floor = place.get("floor").getAsDouble();
        return p;
    }

    /** The venue whose outline box holds the coordinate, else the one with the nearest marker. */
    private String venueAt(double lat, double lng) {
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject v : api.venues.values()) {
            double[] b = MapApi.bounds(v.get("geometry"), new double[]{90, 180, -90, -180});
            JsonObject m = v.getAsJsonObject("marker");
            double d = lat >= b[0] && lat <= b[2] && lng >= b[1] && lng <= b[3] ? 0
                    : haversine(new double[]{lat, lng}, new double[]{m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble()});
            if (d < best) {
                best = d;
                nearest = MapApi.str(v, "_id");
            }
        }
        return nearest;
    }

    /** The mode named by modeId, else an accessible one when asked, else the venue's first. */
    private static JsonObject mode(JsonObject v, JsonObject request) {
        boolean accessible = request.has("isAccessible") && request.get("isAccessible").getAsBoolean();
        for (JsonElement m : v.getAsJsonArray("modes")) {
            JsonObject mode = m.getAsJsonObject();
            if (request.has("modeId") ? request.get("modeId").getAsString().equals(MapApi.str(mode, "_id"))
                    : !accessible || "ACCESSIBLE".equals(MapApi.str(mode, "type"))) {
                return mode;
            }
        }
        throw new Fail(400, request.has("modeId") ? "Unknown mode " + request.get("modeId").getAsString() : "No accessible mode in this venue");
    }

    private Graph graph(Req r, JsonObject request, Point from, List<Point> others) {
        for (Point p : others) {
            if (!p.venueId.equals(from.venueId)) {
                throw new Fail(404, "No route between different venues");
            }
        }
        Graph g = new Graph(api, from.venueId, mode(api.venue(r, from.venueId), request));
        from.node = g.snap(from);
        for (Point p : others) {
            p.node = g.snap(p);
        }
        return g;
    }

    private JsonObject directions(Req r, JsonObject request) {
        Point from = points(r, request.getAsJsonObject("from")).get(0);
        List<Point> stops = new ArrayList<>();
        if (request.has("waypoints") && request.get("waypoints").isJsonArray()) {
            for (JsonElement w : request.getAsJsonArray("waypoints")) {
                stops.add(points(r, w.getAsJsonObject()).get(0));
            }
        }
        List<Point> targets = new ArrayList<>();
        for (JsonElement t : request.getAsJsonArray("to")) {
            targets.addAll(points(r, t.getAsJsonObject()));
        }
        List<Point> all = new ArrayList<>(stops);
        all.addAll(targets);
        Graph g = graph(r, request, from, all);
        double[] time = new double[g.nodes.size()];
        boolean optimize = request.has("options") && request.getAsJsonObject("options").has("waypointOptimize")
                && request.getAsJsonObject("options").get("waypointOptimize").getAsBoolean();
        JsonArray legs = new JsonArray();
        Point at = from;
        while (true) {
            Edge[] by = at.node < 0 ? new Edge[0] : g.reach(at.node, time);
            List<Point> choice = stops.isEmpty() ? targets : optimize ? stops : stops.subList(0, 1);
            Point next = null;
            for (Point p : choice) {
                if (at.node >= 0 && p.node >= 0 && time[p.node] < Double.POSITIVE_INFINITY && (next == null || time[p.node] < time[next.node])) {
                    next = p;
                }
            }
            if (next == null) {
                throw new Fail(404, "No route found");
            }
            legs.add(direction(g, Graph.path(by, at.node, next.node), at, next, api.floorsOf(at.venueId)));
            if (!stops.remove(next)) {
                break;
            }
            at = next;
        }
        if (legs.size() == 1) {
            return legs.get(0).getAsJsonObject();
        }
        JsonObject whole = legs.get(0).getAsJsonObject().deepCopy();
        JsonArray routes = new JsonArray();
        JsonArray waypoints = new JsonArray();
        double distance = 0;
        double traveltime = 0;
        for (JsonElement leg : legs) {
            distance += leg.getAsJsonObject().get("distance").getAsDouble();
            traveltime += leg.getAsJsonObject().get("traveltime").getAsDouble();
        }
        double remaining = traveltime;
        for (int i = 0; i < legs.size(); i++) {
            JsonObject leg = legs.get(i).getAsJsonObject();
            remaining -= leg.get("traveltime").getAsDouble();
            for (JsonElement e : leg.getAsJsonArray("routes")) {
                JsonObject route = e.getAsJsonObject().deepCopy();
                route.addProperty("isStart", routes.size() == 0);
                route.addProperty("isEnd", i == legs.size() - 1 && route.get("isEnd").getAsBoolean());
                route.addProperty("timeToEnd", route.get("timeToEnd").getAsDouble() + remaining);
                routes.add(route);
            }
            if (i > 0) {
                waypoints.add(leg.get("from"));
            }
        }
        whole.add("to", legs.get(legs.size() - 1).getAsJsonObject().get("to"));
        whole.addProperty("distance", distance);
        whole.addProperty("traveltime", traveltime);
        whole.add("routes", routes);
        whole.add("bounds", boundsOf(routes));
        whole.add("waypoints", waypoints);
        whole.add("subdirections", legs);
        return whole;
    }

    /** One route per floor run of the path; edges between floors are the connectors. */
    private static JsonObject direction(Graph g, List<Edge> path, Point from, Point to, Map<Double, JsonObject> floors) {
        double totalTime = 0;
        double totalDistance = 0;
        for (Edge e : path) {
            totalTime += e.time;
            totalDistance += e.distance;
        }
        JsonArray routes = new JsonArray();
        List<int[]> runs = new ArrayList<>();
        List<String> connectors = new ArrayList<>();
        int startIndex = 0;
        for (int i = 0; i < path.size(); i++) {
            if (g.nodes.get(path.get(i).a)[2] != g.nodes.get(path.get(i).b)[2]) {
                runs.add(new int[]{startIndex, i});
                connectors.add(path.get(i).kind);
                startIndex = i + 1;
            }
        }
        runs.add(new int[]{startIndex, path.size()});
        double elapsed = 0;
        for (int k = 0; k < runs.size(); k++) {
            int[] run = runs.get(k);
            int first = run[0] < path.size() ? path.get(run[0]).a : to.node;
            JsonArray points = new JsonArray();
            points.add(latLng(g.nodes.get(first)));
            double distance = 0;
            double time = 0;
            for (int i = run[0]; i < run[1]; i++) {
                JsonArray point = latLng(g.nodes.get(path.get(i).b));
                if (!point.equals(points.get(points.size() - 1))) {
                    points.add(point);
                }
                distance += path.get(i).distance;
                time += path.get(i).time;
            }
            if (k < runs.size() - 1) {
                distance += path.get(run[1]).distance;
                time += path.get(run[1]).time;
            }
            elapsed += time;
            double floor = g.nodes.get(first)[2];
            JsonObject route = new JsonObject();
            route.addProperty("objectClass", "Route");
            route.addProperty("floor", floor);
            route.add("floorDetails", floors.get(floor));
            if (k > 0) {
                double fromFloor = g.nodes.get(path.get(runs.get(k - 1)[1]).a)[2];
                route.addProperty("fromFloor", fromFloor);
                route.add("fromFloorDetails", floors.get(fromFloor));
                route.addProperty("connectorTypeFrom", connectors.get(k - 1));
            }
            if (k < runs.size() - 1) {
                double toFloor = g.nodes.get(path.get(run[1]).b)[2];
                route.addProperty("toFloor", toFloor);
                route.add("toFloorDetails", floors.get(toFloor));
                route.addProperty("connectorTypeTo", connectors.get(k));
            }
            route.addProperty("isStart", k == 0);
            route.addProperty("isEnd", k == runs.size() - 1);
            route.addProperty("distance", distance);
            route.addProperty("traveltime", time);
            route.addProperty("timeToEnd", totalTime - elapsed);
            route.add("bounds", boundsOf(points));
            route.add("path", points);
            routes.add(route);
        }
        JsonObject d = new JsonObject();
        d.addProperty("objectClass", "Direction");
        d.add("from", from.wrapper);
        d.add("to", to.wrapper);
        d.addProperty("distance", totalDistance);
        d.addProperty("traveltime", totalTime);
        d.add("routes", routes);
        d.add("bounds", boundsOf(routes));
        d.add("waypoints", new JsonArray());
        d.add("subdirections", new JsonArray());
        JsonObject mode = g.mode.deepCopy();
        mode.remove("avoid");
        d.add("mode", mode);
        return d;
    }

    private static JsonArray latLng(double[] n) {
        JsonArray p = new JsonArray();
        p.add(n[0]);
        p.add(n[1]);
        return p;
    }

    /** [south, west, north, east] of [lat, lng] pairs, found anywhere under the element. */
    private static JsonArray boundsOf(JsonElement e) {
        double[] b = {90, 180, -90, -180};
        collect(e, b);
        JsonArray a = new JsonArray();
        Arrays.stream(b).forEach(a::add);
        return a;
    }

    private static void collect(JsonElement e, double[] b) {
        if (e.isJsonArray() && e.getAsJsonArray().size() == 2 && e.getAsJsonArray().get(0).isJsonPrimitive()) {
            double lat = e.getAsJsonArray().get(0).getAsDouble();
            double lng = e.getAsJsonArray().get(1).getAsDouble();
            b[0] = Math.min(b[0], lat);
            b[1] = Math.min(b[1], lng);
            b[2] = Math.max(b[2], lat);
            b[3] = Math.max(b[3], lng);
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collect(x, b));
        } else if (e.isJsonObject() && e.getAsJsonObject().has("path")) {
            collect(e.getAsJsonObject().get("path"), b);
        }
    }

    private JsonObject distances(Req r, JsonObject request) {
        Point from = points(r, request.getAsJsonObject("from")).get(0);
        List<List<Point>> targets = new ArrayList<>();
        List<Point> all = new ArrayList<>();
        for (JsonElement t : request.getAsJsonArray("to")) {
            List<Point> ps = points(r, t.getAsJsonObject());
            ps.removeIf(p -> !p.venueId.equals(from.venueId));
            targets.add(ps);
            all.addAll(ps);
        }
        Graph g = graph(r, request, from, all);
        double[] time = new double[g.nodes.size()];
        Edge[] by = from.node < 0 ? null : g.reach(from.node, time);
        List<JsonObject> result = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            Point best = null;
            for (Point p : targets.get(i)) {
                if (by != null && p.node >= 0 && time[p.node] < Double.POSITIVE_INFINITY && (best == null || time[p.node] < time[best.node])) {
                    best = p;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("objectClass", "DirectionPointWrapperAndDistance");
            item.add("to", request.getAsJsonArray("to").get(i));
            double distance = 0;
            if (best != null) {
                for (Edge e : Graph.path(by, from.node, best.node)) {
                    distance += e.distance;
                }
            }
            item.add("distance", best == null ? JsonNull.INSTANCE : new JsonPrimitive(distance));
            item.add("traveltime", best == null ? JsonNull.INSTANCE : new JsonPrimitive(time[best.node]));
            result.add(item);
        }
        if (request.has("sortByTraveltime") && request.get("sortByTraveltime").getAsBoolean()) {
            result.sort((x, y) -> Double.compare(x.get("traveltime").isJsonNull() ? Double.MAX_VALUE : x.get("traveltime").getAsDouble(),
                    y.get("traveltime").isJsonNull() ? Double.MAX_VALUE : y.get("traveltime").getAsDouble()));
        }
        JsonObject d = new JsonObject();
        d.addProperty("objectClass", "DistanceResponse");
        d.add("from", request.get("from"));
        JsonArray distances = new JsonArray();
        result.forEach(distances::add);
        d.add("distances", distances);
        return d;
    }

    /** The graph of a venue as the SDK stores it offline: speeds (km/h) and weights (s) per mode id. */
    static JsonObject rawGraph(MapApi api, JsonObject v) {
        JsonArray nodes = new JsonArray();
        Map<String, JsonObject> edges = new LinkedHashMap<>();
        for (JsonElement m : v.getAsJsonArray("modes")) {
            String modeId = MapApi.str(m.getAsJsonObject(), "_id");
            Graph g = new Graph(api, MapApi.str(v, "_id"), m.getAsJsonObject());
            for (int n = 0; n < g.nodes.size(); n++) {
                if (nodes.size() == n) {
                    JsonObject node = new JsonObject();
                    node.addProperty("_id", "n" + n);
                    node.addProperty("latitude", g.nodes.get(n)[0]);
                    node.addProperty("longitude", g.nodes.get(n)[1]);
                    node.addProperty("floor", g.nodes.get(n)[2]);
                    nodes.add(node);
                }
                for (Edge e : g.out.get(n)) {
                    JsonObject edge = edges.computeIfAbsent(e.a + ">" + e.b, k -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("from", "n" + e.a);
                        o.addProperty("to", "n" + e.b);
                        o.add("speeds", new JsonObject());
                        o.add("weights", new JsonObject());
                        return o;
                    });
                    edge.getAsJsonObject("speeds").add(modeId, m.getAsJsonObject().get("averageSpeed"));
                    edge.getAsJsonObject("weights").addProperty(modeId, e.time);
                }
            }
        }
        JsonObject raw = new JsonObject();
        raw.add("nodes", nodes);
        JsonArray list = new JsonArray();
        edges.values().forEach(list::add);
        raw.add("edges", list);
        return raw;
    }
}
