package io.pellatro.mapwizesdk.api;

import java.util.List;
import java.util.Map;

/**
 * What a venue's metadata tells about its floors.
 */
public abstract class VenueMetadata {

    public abstract Map<String, List<Floor>> getFloorsByUniverseId();
}
