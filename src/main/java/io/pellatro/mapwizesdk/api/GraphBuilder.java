/*
 * Builds the offline routing graph for one direction mode and splices a free point into it.
 * buildGraph turns raw edges into weighted, speed-tagged edges. insertNode then projects a point
 * onto the nearest edge on the same floor and rewires the node and edge lists in place. All
 * distances are great-circle metres, and edge matching relies on edges sharing the same node
 * objects.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

class GraphBuilder {
    
    /**
     * Reuses the raw node list as it is. Only edges with a speed for mode.getId() are kept, and
     * each gets the mode's weight (1 when absent), that speed and its haversine length in metres.
     */
    static Graph buildGraph(RawGraph graph, DirectionMode mode) {
        List<GraphNode> nodes = graph.getNodes();
        List<GraphEdge> edges = new ArrayList<>();
        for (RawEdge edge : graph.getEdges()) {
            if (edge.getSpeeds().get(mode.getId()) == null) {
                continue;
            }
            GraphNode n1 = edge.getFrom();
            GraphNode n2 = edge.getTo();

            Double d1f = edge.getWeights().get(mode.getId());
            Double d1b = edge.getSpeeds().get(mode.getId());

            double distance = haversineDistance(n1.getLatLng(), n2.getLatLng());

            double d1fw, d1bw;

            if (d1f == null) {
                d1fw = 1;
            } else {
                d1fw = d1f;
            }

            if (d1b == null) {
                d1bw = 1;
            } else {
                d1bw = d1b;
            }

            GraphEdge gEdge = new GraphEdge(n1, n2, d1fw, d1bw, distance);
            edges.add(gEdge);
        }
        return new Graph(nodes, edges);
    }

    /**
     * Example at the equator: edge (0,0)→(0,2) and start (1,1) give a=(2,0), b=(1,1), dot 2, len2
     * 4, ratio 0.5 and projection (0,1). The result carries that point, its haversine distance
     * from start and the ratio.
     */
    static EdgeProjection projectOntoEdge(GraphNode start, GraphEdge edge) {
        LatLng v = start.getLatLng();
        LatLng w1 = edge.from.getLatLng();
        LatLng w2 = edge.to.getLatLng();

        // Longitude deltas are scaled by the cosine of the edge start's latitude so both axes
        // measure alike. Dividing by cosLat below maps the result back to degrees.
        double cosLat = Math.cos(w1.getLatitude() * Math.PI / 180);
        double ax = (w2.getLongitude() - w1.getLongitude()) * cosLat;
        double ay = w2.getLatitude() - w1.getLatitude();

        double bx = (v.getLongitude() - w1.getLongitude()) * cosLat;
        double by = v.getLatitude() - w1.getLatitude();

        double dot = bx*ax+by*ay;
        double len2 = ax*ax + ay*ay;
        // A zero-length edge gives -1, which is clamped to 0, so the point projects onto the from
        // node. Clamping keeps the point on the segment rather than on its extension.
        double p = (len2 == 0) ? -1 : dot / len2;

        if (p < 0) p = 0;
        if (p > 1) p = 1;

        ax = p * ax;
        ay = p * ay;

        LatLng coord = new LatLng(w1.getLatitude() + ay, w1.getLongitude() + ax / cosLat);
        return new EdgeProjection(w1.getLatitude() + ay, w1.getLongitude() + ax / cosLat, haversineDistance(start.getLatLng(), coord), p, edge);
    }

    /**
     * Takes degrees and returns metres; R is the mean Earth radius in metres.
     */
    static double haversineDistance(LatLng p1, LatLng p2) {

        double R = 6371008.8;

        double dLat = toRadians(p2.getLatitude() - p1.getLatitude());
        double dLon = toRadians(p2.getLongitude() - p1.getLongitude());

        double p1Lat = toRadians(p1.getLatitude());
        double p2Lat = toRadians(p2.getLatitude());

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(p1Lat) * Math.cos(p2Lat);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return R * c;
    }

    /**
     * Picks the nearest edge on startPoint's floor and keeps the first one on ties, since only a
     * strictly smaller distance replaces it. The graph is unchanged when no edge is on that floor
     * or the nearest is more than 200 m away.
     */
    static void insertNode(Graph graph, GraphNode startPoint) {

        double minDistToEdge = 100000000;
        EdgeProjection edgeNearest = null;
        for (int i = 0; i < graph.edges.size(); i++) {
            if (graph.edges.get(i).isOnFloor(startPoint.getFloor())) {

                EdgeProjection u = projectOntoEdge(startPoint, graph.edges.get(i));

                if (u.distance < minDistToEdge) {
                    minDistToEdge = u.distance;
                }

                if (edgeNearest == null || edgeNearest.distance > u.distance) {
                    edgeNearest = u;
                }
            }
        }

        if (edgeNearest == null || edgeNearest.distance > 200) {
            return;
        }

        // When the projection lands on an endpoint, startPoint is linked straight to that node in
        // both directions, timed from the edge speed, and the edge stays whole.
        if (edgeNearest.ratio == 0 || edgeNearest.ratio == 1) {

            GraphEdge edge1 = new GraphEdge(startPoint, edgeNearest.ratio == 0 ? edgeNearest.edge.from : edgeNearest.edge.to, GraphBuilder.durationFromSpeed(edgeNearest.distance, edgeNearest.edge.speed), edgeNearest.edge.speed, edgeNearest.distance);
            GraphEdge edge2 = new GraphEdge(edgeNearest.ratio == 0 ? edgeNearest.edge.from : edgeNearest.edge.to, startPoint, GraphBuilder.durationFromSpeed(edgeNearest.distance, edgeNearest.edge.speed), edgeNearest.edge.speed, edgeNearest.distance);

            graph.edges.add(edge1);
            graph.edges.add(edge2);

            graph.nodes.add(startPoint);
            return;
        }

        // Otherwise a temporary node made from the projection splits the edge, and startPoint is
        // linked to it in both directions.
        GraphNode tmpOnEdge = new GraphNode("tmpOnEdge", null, edgeNearest, startPoint.getFloor(), true);

        graph.nodes.add(tmpOnEdge);
        graph.nodes.add(startPoint);

        GraphEdge edgeInPointOut = new GraphEdge(startPoint, tmpOnEdge, GraphBuilder.durationFromSpeed(edgeNearest.distance, edgeNearest.edge.speed), edgeNearest.edge.speed, edgeNearest.distance);
        GraphEdge edgeOutPointIn = new GraphEdge(tmpOnEdge, startPoint, GraphBuilder.durationFromSpeed(edgeNearest.distance, edgeNearest.edge.speed), edgeNearest.edge.speed, edgeNearest.distance);

        graph.edges.add(edgeInPointOut);
        graph.edges.add(edgeOutPointIn);

        // The forward weight is shared by ratio: weight 10 at ratio 0.3 gives 3 up to the split
        // node and 7 beyond it.
        GraphEdge edgeInAToOnEdge = new GraphEdge(edgeNearest.edge.from, tmpOnEdge, edgeNearest.edge.weight * edgeNearest.ratio, edgeNearest.edge.speed, haversineDistance(edgeNearest.edge.from.getLatLng(), tmpOnEdge.getLatLng()));
        GraphEdge edgeOutAToOnEdge =  new GraphEdge(tmpOnEdge, edgeNearest.edge.to, edgeNearest.edge.weight - edgeNearest.edge.weight * edgeNearest.ratio, edgeNearest.edge.speed, haversineDistance(tmpOnEdge.getLatLng(), edgeNearest.edge.to.getLatLng()));

        graph.edges.add(edgeInAToOnEdge);
        graph.edges.add(edgeOutAToOnEdge);

        graph.edges.remove(edgeNearest.edge);

        GraphEdge oppEdge = GraphBuilder.findReverseEdge(graph, edgeNearest.edge);
        if (oppEdge == null) {
            return;
        }

        // The reverse edge runs the other way, so its shares swap: 7 from the old to node and 3
        // onward. Both halves take the forward edge's speed.
        GraphEdge edgeInAToOppOnEdge = new GraphEdge(oppEdge.from, tmpOnEdge, oppEdge.weight - oppEdge.weight * edgeNearest.ratio, edgeNearest.edge.speed, GraphBuilder.haversineDistance(oppEdge.from.getLatLng(), tmpOnEdge.getLatLng()));
        GraphEdge edgeOutAToOppOnEdge = new GraphEdge(tmpOnEdge, oppEdge.to, oppEdge.weight * edgeNearest.ratio, edgeNearest.edge.speed, GraphBuilder.haversineDistance(tmpOnEdge.getLatLng(), oppEdge.to.getLatLng()));

        graph.edges.add(edgeInAToOppOnEdge);
        graph.edges.add(edgeOutAToOppOnEdge);

        graph.edges.remove(oppEdge);

    }

    /**
     * Returns the first edge whose ends are swapped relative to path, compared by object identity,
     * or null for a one-way edge.
     */
    static GraphEdge findReverseEdge(Graph graph, GraphEdge path) {
        for (int i = 0; i < graph.edges.size(); i++) {
            GraphEdge p = graph.edges.get(i);
            if (p.from == path.to && p.to == path.from) {
                return p;
            }
        }
        return null;
    }

    static double toRadians(double value) {
        return value * Math.PI / 180;
    }

    /**
     * 100 m at 3.6 km/h gives 100 s, and a zero speed makes any positive distance infinite.
     */
    static double durationFromSpeed(double distance,  double speed) {
        // we assume speed is in km/h and distance in meters
        return (distance * (3.6 / speed));
    }

}
