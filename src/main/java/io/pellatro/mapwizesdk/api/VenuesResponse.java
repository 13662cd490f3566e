/*
 * Pairs a list of icons with a GeoJSON FeatureCollection, both set by the package-level
 * constructor and returned as the same references.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.List;

public class VenuesResponse {

    private List<PellatroIcon> pellatroIcons;
    private FeatureCollection featureCollection;

    VenuesResponse(List<PellatroIcon> pellatroIcons, FeatureCollection featureCollection) {
        this.pellatroIcons = pellatroIcons;
        this.featureCollection = featureCollection;
    }

    public List<PellatroIcon> getPellatroIcons() {
        return pellatroIcons;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
