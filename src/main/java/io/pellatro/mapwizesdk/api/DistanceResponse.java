/*
 * Answer of a distance request: the origin and, for each destination, its distance and travel
 * time. The list is kept as given, not copied.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class DistanceResponse {

    private DirectionPointWrapper from;
    private List<DirectionPointWrapperAndDistance> distances;

    DistanceResponse(DirectionPointWrapper from, List<DirectionPointWrapperAndDistance> distances) {
        this.from = from;
        this.distances = distances;
    }

    public DirectionPointWrapper getFrom() {
        return from;
    }

    public List<DirectionPointWrapperAndDistance> getDistances() {
        return distances;
    }
}
