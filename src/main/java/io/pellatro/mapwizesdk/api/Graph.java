package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Routing graph of one venue universe for one direction mode.
 */
class Graph {

    final List<GraphNode> nodes;
    final List<GraphEdge> edges;

    Graph(List<GraphNode> nodes, List<GraphEdge> edges) {
        this.nodes = nodes;
        this.edges = edges;
    }
}
