/*
 * Parses the JSON graph in two passes: first the nodes, indexed by _id, then the edges, whose from
 * and to ids are resolved against that index. getNodes and getEdges return the internal lists
 * themselves.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored routing graph of a venue universe, read from
 * {"nodes": [{"_id", "latitude", "longitude", "floor"}], "edges": [{"from", "to", "speeds": {modeId: km/h}, "weights": {modeId: cost}}]}.
 */
class RawGraph {

    private final List<GraphNode> nodes = new ArrayList<>();
    private final List<RawEdge> edges = new ArrayList<>();

    RawGraph(JSONObject json) throws JSONException {
        Map<String, GraphNode> nodesById = new HashMap<>();
        JSONArray nodesJson = json.getJSONArray("nodes");
        for (int i = 0; i < nodesJson.length(); i++) {
            JSONObject node = nodesJson.getJSONObject(i);
            // A JSON null floor is kept as null rather than failing getDouble. The third and fifth
            // arguments are always null and false here.
            GraphNode graphNode = new GraphNode(node.getString("_id"), new LatLng(node.getDouble("latitude"), node.getDouble("longitude")),
                    null, node.isNull("floor") ? null : node.getDouble("floor"), false);
            // A duplicate _id replaces the earlier map entry, so edges resolve to the last node
            // with that id. Both nodes still stay in nodes.
            nodesById.put(graphNode.id, graphNode);
            nodes.add(graphNode);
        }
        JSONArray edgesJson = json.getJSONArray("edges");
        for (int i = 0; i < edgesJson.length(); i++) {
            JSONObject edge = edgesJson.getJSONObject(i);
            // Edges are read only after every node is indexed. A from or to id that matches no
            // node gives a null end rather than an exception.
            edges.add(new RawEdge(nodesById.get(edge.getString("from")), nodesById.get(edge.getString("to")),
                    numbers(edge.optJSONObject("speeds")), numbers(edge.optJSONObject("weights"))));
        }
    }

    /**
     * A missing speeds or weights object yields an empty map. A value that cannot be read as a
     * double makes getDouble throw, which aborts the whole graph.
     */
    private static Map<String, Double> numbers(JSONObject json) throws JSONException {
        Map<String, Double> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getDouble(key));
        }
        return map;
    }

    List<GraphNode> getNodes() {
        return nodes;
    }

    List<RawEdge> getEdges() {
        return edges;
    }
}
