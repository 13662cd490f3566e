package io.pellatro.mapwizesdk.api;

/**
 * A one-way edge. weight is the cost of travelling it, speed is in km/h, distance in meters.
 */
class GraphEdge {

    final GraphNode from;
    final GraphNode to;
    final double weight;
    final double speed;
    final double distance;

    GraphEdge(GraphNode from, GraphNode to, double weight, double speed, double distance) {
        this.from = from;
        this.to = to;
        this.weight = weight;
        this.speed = speed;
        this.distance = distance;
    }

    boolean isOnFloor(Double floor) {
        return floor != null && floor.equals(from.getFloor()) && floor.equals(to.getFloor());
    }
}
