package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A graph node. A node added on an edge (temporary) takes its position from the projection.
 */
class GraphNode {

    final String id;
    private final LatLng latLng;
    private final EdgeProjection projection;
    private final Double floor;
    final boolean temporary;

    GraphNode(String id, LatLng latLng, EdgeProjection projection, Double floor, boolean temporary) {
        this.id = id;
        this.latLng = latLng;
        this.projection = projection;
        this.floor = floor;
        this.temporary = temporary;
    }

    LatLng getLatLng() {
        if (latLng == null && projection != null) {
            return new LatLng(projection.latitude, projection.longitude);
        }
        return latLng;
    }

    Double getFloor() {
        return floor;
    }
}
