/*
 * Collects the options of a directions or distances call through package-private setters and
 * getters before the body is serialized.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Body of a directions or distances request, written by Serializer.serializeDirectionRequestObject.
 */
class DirectionRequest {

    /**
     * The request has a single origin but a list of destinations.
     */
    private DirectionPointWrapper from;
    private List<DirectionPointWrapper> to;
    private List<DirectionPointWrapper> waypoints;
    private List<DirectionPointWrapper> exclude;
    private DirectionMode mode;
    /**
     * Boxed, unlike the other flags, so it can stay null when it is never set, whereas the
     * primitive flags below start out false.
     */
    private Boolean accessible;
    /**
     * Read through isWaypointOptimize, whose name differs from the setter setOptimize; it defaults
     * to false.
     */
    private boolean optimize;
    private boolean includeWayfindingDistance;
    private boolean sortByTraveltime;

    void setFrom(DirectionPointWrapper from) {
        this.from = from;
    }

    DirectionPointWrapper getFrom() {
        return from;
    }

    void setTo(List<DirectionPointWrapper> to) {
        this.to = to;
    }

    List<DirectionPointWrapper> getTo() {
        return to;
    }

    List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    void setExclude(List<DirectionPointWrapper> exclude) {
        this.exclude = exclude;
    }

    void setMode(DirectionMode mode) {
        this.mode = mode;
    }

    DirectionMode getMode() {
        return mode;
    }

    void setAccessible(Boolean accessible) {
        this.accessible = accessible;
    }

    Boolean isAccessible() {
        return accessible;
    }

    void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    boolean isWaypointOptimize() {
        return optimize;
    }

    void setIncludeWayfindingDistance(boolean includeWayfindingDistance) {
        this.includeWayfindingDistance = includeWayfindingDistance;
    }

    boolean isSortByTraveltime() {
        return sortByTraveltime;
    }
}
