/*
 * Turns route paths into GeoJSON FeatureCollections: lineFeature makes each path a LineString
 * feature, and featureCollection wraps the resulting array. getRoute tags each feature with its
 * route's floor and returns the JSON object, while getRoutes adds no properties and returns the
 * serialized text.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeoJSON feature collections of route lines, one LineString feature per route.
 */
public class GeoJSONBuilder {

    public static JSONObject getRoute(List<Route> routes) throws JSONException {
        JSONArray features = new JSONArray();
        // An empty route list yields a collection whose features array is empty.
        for (Route route : routes) {
            JSONObject properties = new JSONObject();
            properties.put("floor", route.getFloor());
            features.put(lineFeature(route.getPath(), properties));
        }
        return featureCollection(features);
    }

    public static String getRoutes(List<List<LatLng>> routes) throws JSONException {
        JSONArray features = new JSONArray();
        for (List<LatLng> route : routes) {
            features.put(lineFeature(route, new JSONObject()));
        }
        return featureCollection(features).toString();
    }

    private static JSONObject lineFeature(List<LatLng> path, JSONObject properties) throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (LatLng latLng : path) {
            // GeoJSON orders positions as longitude then latitude, the reverse of LatLng. A point
            // at latitude 48.8 and longitude 2.3 is written [2.3, 48.8].
            coordinates.put(new JSONArray().put(latLng.getLongitude()).put(latLng.getLatitude()));
        }
        JSONObject geometry = new JSONObject();
        geometry.put("type", "LineString");
        geometry.put("coordinates", coordinates);
        JSONObject feature = new JSONObject();
        feature.put("type", "Feature");
        feature.put("geometry", geometry);
        // properties is written even when empty, since GeoJSON requires the member on every
        // Feature.
        feature.put("properties", properties);
        return feature;
    }

    private static JSONObject featureCollection(JSONArray features) throws JSONException {
        JSONObject collection = new JSONObject();
        collection.put("type", "FeatureCollection");
        collection.put("features", features);
        return collection;
    }
}
