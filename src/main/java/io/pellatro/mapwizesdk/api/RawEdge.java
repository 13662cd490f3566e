package io.pellatro.mapwizesdk.api;

import java.util.Map;

/**
 * An edge as stored: its end nodes and, per direction mode id, a speed (km/h) and a weight.
 */
class RawEdge {

    private final GraphNode from;
    private final GraphNode to;
    private final Map<String, Double> speeds;
    private final Map<String, Double> weights;

    RawEdge(GraphNode from, GraphNode to, Map<String, Double> speeds, Map<String, Double> weights) {
        this.from = from;
        this.to = to;
        this.speeds = speeds;
        this.weights = weights;
    }

    GraphNode getFrom() {
        return from;
    }

    GraphNode getTo() {
        return to;
    }

    Map<String, Double> getSpeeds() {
        return speeds;
    }

    Map<String, Double> getWeights() {
        return weights;
    }
}
