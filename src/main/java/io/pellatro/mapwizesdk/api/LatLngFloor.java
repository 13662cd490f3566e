/*
 * A Mapbox LatLng extended with an optional floor so that it can serve directly as a direction
 * endpoint, either as a request wrapper or as JSON text.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;

/**
 * A coordinate with the floor it stands on (null when the floor is unknown).
 */
public class LatLngFloor extends LatLng implements DirectionPoint {

    private Double floor;

    public LatLngFloor(double latitude, double longitude, Double floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    /**
     * Copies only the latitude and longitude of the given LatLng and adds the floor.
     */
    public LatLngFloor(LatLng latLng, Double floor) {
        this(latLng.getLatitude(), latLng.getLongitude(), floor);
    }

    public LatLngFloor(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude(), null);
    }

    public Double getFloor() {
        return floor;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Fills only latitude, longitude and floor, so the place, place list and venue fields of
        // the wrapper stay null.
        return new DirectionPointWrapper.Builder().latitude(getLatitude()).longitude(getLongitude()).floor(floor).build();
    }

    @Override
    public String toJSONString() {
        // A serialization failure is reported as null text instead of an exception.
        try {
            return Serializer.serializeLatLngFloor(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
