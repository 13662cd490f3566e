package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A marker that takes the map to its floor when tapped (floor connectors of a direction).
 */
class FloorMarker extends Marker {

    private final Double floor;

    private FloorMarker(String uuid, LatLngFloor latLngFloor, MarkerOptions markerOptions, Double floor) {
        super(uuid, latLngFloor, markerOptions);
        this.floor = floor;
    }

    static FloorMarker create(LatLngFloor latLngFloor, MarkerOptions markerOptions, Double floor) {
        return new FloorMarker(getUUID(), latLngFloor, markerOptions, floor);
    }

    Double getFloor() {
        return floor;
    }
}
