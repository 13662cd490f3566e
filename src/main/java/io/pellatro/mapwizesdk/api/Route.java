/*
 * Holds route values for one stretch of travel: the floor it runs on and the floors it goes
 * between, start and end flags, travel time and time to end, bounds, distance, connector types at
 * each end, path points and the matching floor details. The fields are package-private and the
 * no-argument constructor leaves them all null, so code in this package can fill a Route field by
 * field. The full constructor sets them all in one step. Getters return the stored values
 * unchanged, and toJSONString hands the object to Serializer.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;

@SuppressWarnings("SameParameterValue")
public class Route {
    /**
     * Floor values are boxed Doubles, so any of them may be null.
     */
    Double floor;
    Double fromFloor;
    Double toFloor;
    Boolean start;
    Boolean end;
    Double traveltime;
    Double timeToEnd;
    LatLngBounds bounds;
    Double distance;
    String connectorTypeTo;
    String connectorTypeFrom;
    List<LatLng> path;
    FloorDetails floorDetails;
    FloorDetails fromFloorDetails;
    FloorDetails toFloorDetails;

    /**
     * Leaves every field null until same-package code assigns them directly.
     */
    Route() {}

    /**
     * isStart and isEnd go into the start and end fields. Everything is stored as given, including
     * the path list reference.
     */
    Route(Double floor, Double fromFloor, Double toFloor, Boolean isStart, Boolean isEnd, Double traveltime, Double timeToEnd, LatLngBounds bounds, Double distance, String connectorTypeTo, String connectorTypeFrom, List<LatLng> path, FloorDetails floorDetails, FloorDetails fromFloorDetails, FloorDetails toFloorDetails) {
        this.floor = floor;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.start = isStart;
        this.end = isEnd;
        this.traveltime = traveltime;
        this.timeToEnd = timeToEnd;
        this.bounds = bounds;
        this.distance = distance;
        this.connectorTypeTo = connectorTypeTo;
        this.connectorTypeFrom = connectorTypeFrom;
        this.path = path;
        this.floorDetails = floorDetails;
        this.fromFloorDetails = fromFloorDetails;
        this.toFloorDetails = toFloorDetails;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getConnectorTypeFrom() {
        return connectorTypeFrom;
    }

    public String getConnectorTypeTo() {
        return connectorTypeTo;
    }

    public Double getDistance() {
        return distance;
    }

    /**
     * Boxed Boolean that is null when no value was set, so unboxing it in a condition can throw
     * NullPointerException.
     */
    public Boolean getEnd() {
        return end;
    }

    public Double getFloor() {
        return floor;
    }

    public FloorDetails getFloorDetails() {
        return floorDetails;
    }

    public Double getFromFloor() {
        return fromFloor;
    }

    public FloorDetails getFromFloorDetails() {
        return fromFloorDetails;
    }

    public List<LatLng> getPath() {
        return path;
    }

    public Boolean getStart() {
        return start;
    }

    public Double getTimeToEnd() {
        return timeToEnd;
    }

    public Double getToFloor() {
        return toFloor;
    }

    public FloorDetails getToFloorDetails() {
        return toFloorDetails;
    }

    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * Returns null, after printing the stack trace, when Serializer throws JSONException.
     */
    public String toJSONString() {
        try {
            return Serializer.serializeRoute(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "Route{" +
                "floor=" + floor +
                ", fromFloor=" + fromFloor +
                ", toFloor=" + toFloor +
                ", isStart=" + start +
                ", isEnd=" + end +
                ", traveltime=" + traveltime +
                ", timeToEnd=" + timeToEnd +
                ", bounds=" + bounds +
                ", distance=" + distance +
                ", connectorTypeTo='" + connectorTypeTo + '\'' +
                ", connectorTypeFrom='" + connectorTypeFrom + '\'' +
                ", path=" + path +
                ", floorDetails=" + floorDetails +
                ", fromFloorDetails=" + fromFloorDetails +
                ", toFloorDetails=" + toFloorDetails +
                '}';
    }
}
