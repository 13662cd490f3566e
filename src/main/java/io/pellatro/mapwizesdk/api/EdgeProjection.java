package io.pellatro.mapwizesdk.api;

/**
 * The point of an edge nearest to a node: its position, its distance (m) to the node and its
 * fraction (ratio) along the edge.
 */
class EdgeProjection {

    final double latitude;
    final double longitude;
    final double distance;
    final double ratio;
    final GraphEdge edge;

    EdgeProjection(double latitude, double longitude, double distance, double ratio, GraphEdge edge) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.ratio = ratio;
        this.edge = edge;
    }
}
