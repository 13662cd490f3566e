// Stand-in for the Mapbox Maps SDK's GeoJsonSource: keeps its GeoJSON features in memory.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection.features();
        features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(String json) {
        String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(type)) {
            features = Collections.singletonList(Feature.fromJson(json));
        } else {
            features = Collections.singletonList(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
        }
    }

    /** The features passing the filter (evaluated at zoom 0), or all features for a null filter. */
    public List<Feature> querySourceFeatures(Expression filter) {
        // Scans every stored feature, unlike the real SDK, which returns only features in tiles
        // already loaded and may repeat or clip a feature across tile edges.
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature, 0))) {
                result.add(feature);
            }
        }
        return result;
    }
}
