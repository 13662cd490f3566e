/*
 * Parses JSON response bodies into response objects for one floor's content (layers plus GeoJSON),
 * for a venue's metadata, and for the venue list. Required keys are read with the throwing
 * getters, so a missing key aborts the parse with JSONException. The helpers turn JSON objects
 * keyed by icon name or universe id into lists and maps.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VenueResponseParser {

    static VenueContentResponse parseVenueContent(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        List<Layer> layers = Parser.parseLayers(root.getJSONArray("layers"));
        // The feature collection arrives as a JSON string field and is parsed separately by
        // Mapbox's GeoJSON reader.
        FeatureCollection featureCollection = FeatureCollection.fromJson(root.getString("featureCollection"));
        String venueId = root.getString("venueId");
        String universeId = root.getString("universeId");
        // getDouble fails when floorNumber is absent or JSON null, so the floor number is required
        // here.
        Double floorNumber = root.getDouble("floorNumber");
        return new VenueContentResponse(venueId, universeId, floorNumber, layers, featureCollection);
    }

    static VenueMetadataResponse parseVenueMetadata(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        List<PellatroIcon> icons = parseIcons(root.getJSONObject("icons"));
        Venue venue = Parser.parseVenue(root.getJSONObject("venue"));
        List<String> organizationExternalIds = null;
        // organizationExternalIds is optional: when it is absent or JSON null the list stays null
        // rather than empty, so readers must handle null.
        if (root.has("organizationExternalIds") && !root.isNull("organizationExternalIds")) {
            organizationExternalIds = Parser.parseStringList(root.getJSONArray("organizationExternalIds"));
        }
        List<Universe> accessibleUniverses = Parser.parseFullUniverses(root.getJSONArray("accessibleUniverses"));
        // Floors and direction modes are both keyed by universe id in HashMaps, so the order of
        // entries is unspecified.
        Map<String, List<Floor>> floorsByUniverse = parseFloorsByUniverse(root.getJSONObject("floorsByUniverse"));
        List<StyleSheet> styleSheets = Parser.parseStyleSheets(root.getJSONArray("styleSheets"));
        Map<String, List<DirectionMode>> modesByUniverse = parseModesByUniverse(root.getJSONObject("modesByUniverse"));
        return new VenueMetadataResponse(venue, accessibleUniverses, floorsByUniverse, icons, styleSheets, modesByUniverse, organizationExternalIds);
    }

    static VenuesResponse parseVenues(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        List<PellatroIcon> icons = parseIcons(root.getJSONObject("icons"));
        FeatureCollection featureCollection = FeatureCollection.fromJson(root.getString("featureCollection"));
        return new VenuesResponse(icons, featureCollection);
    }

    /**
     * Each key becomes the icon's name and its value becomes the URL, taken in the order that
     * keys() yields them.
     */
    static List<PellatroIcon> parseIcons(JSONObject iconsJson) throws JSONException {
        List<PellatroIcon> icons = new ArrayList<>();
        Iterator<String> keyIterator = iconsJson.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String url = iconsJson.getString(key);
            icons.add(new PellatroIcon(key, url));
        }
        return icons;
    }

    static Map<String, List<DirectionMode>> parseModesByUniverse(JSONObject json) throws JSONException {
        Map<String, List<DirectionMode>> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, parseModes(json.getJSONArray(key)));
        }
        return map;
    }

    /**
     * Keeps the array order, and each element must be a JSON object.
     */
    static List<DirectionMode> parseModes(JSONArray array) throws JSONException {
        List<DirectionMode> directionModes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            directionModes.add(Parser.parseDirectionMode(array.getJSONObject(i)));
        }
        return directionModes;
    }

    static Map<String, List<Floor>> parseFloorsByUniverse(JSONObject json) throws JSONException {
        Map<String, List<Floor>> map = new HashMap<>();
        Iterator<String> keyIt = json.keys();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            JSONArray floorsJson = json.getJSONArray(key);
            map.put(key, parseFloors(floorsJson));
        }
        return map;
    }

    static List<Floor> parseFloors(JSONArray floorsJson) throws JSONException {
        List<Floor> floors = new ArrayList<>();
        for (int i = 0; i < floorsJson.length(); i++) {
            JSONObject floorJson = floorsJson.getJSONObject(i);
            Double floorNumber = null;
            // isNull is true for both a missing number and a JSON-null one, so either gives a
            // floor with a null number, while name stays required.
            if (!floorJson.isNull("number")) {
                floorNumber = floorJson.getDouble("number");
            }
            String name = floorJson.getString("name");
            // Translations are read only when the key exists; otherwise the two-argument Floor
            // constructor is used.
            if (floorJson.has("translations")) {
                List<FloorTranslation> translations = Parser.parseFLoorTranslationList(floorJson.optJSONArray("translations"));
                floors.add(new Floor(floorNumber, name, translations));
            } else {
                floors.add(new Floor(floorNumber, name));
            }
        }
        return floors;
    }
}
