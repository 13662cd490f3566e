/*
 * Bundles the content loaded for a venue, universe and floor. Its getters expose the layers and a
 * GeoJSON FeatureCollection; the ids and the floor are kept alongside.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

public class VenueContentResponse {

    private String venueId;
    private String universeId;
    /**
     * Boxed, so the floor may be null.
     */
    private Double floor;
    private List<Layer> layers;
    private FeatureCollection featureCollection;

    VenueContentResponse(String venueId, String universeId, Double floor, List<Layer> layers, FeatureCollection featureCollection) {
        this.venueId = venueId;
        this.universeId = universeId;
        this.floor = floor;
        this.layers = layers;
        this.featureCollection = featureCollection;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
