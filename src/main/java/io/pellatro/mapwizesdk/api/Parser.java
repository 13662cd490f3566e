/*
 * Turns response bodies and stored JSON into api objects through static methods grouped by kind.
 * Many parsers come in two forms: one takes raw text, parses it and delegates, and the other takes
 * an already parsed JSONObject or JSONArray so that composite parsers can reuse it for nested
 * values. Optional fields go through small helpers, so a null field means absent rather than zero
 * or false; some fields use an explicit default instead. Where the server may use either of two
 * key names, the parser tries one and falls back to the other. Broken required structure, such as
 * a scalar where an object is expected, surfaces as JSONException.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the map server's JSON into api objects. Keys are those that Serializer writes.
 */
public class Parser {

    static JSONObject parseJSONObject(String string) throws JSONException {
        return new JSONObject(string);
    }

    /**
     * Any runtime failure inside the Mapbox decoder, such as malformed text, is rethrown as
     * JSONException with its message, so callers handle a single exception type.
     */
    static Geometry parseGeometry(String geometry) throws JSONException {
        if (geometry == null) {
            throw new JSONException("No geometry");
        }
        try {
            return GeometryGeoJson.fromJson(geometry);
        } catch (RuntimeException e) {
            throw new JSONException("Invalid geometry: " + e.getMessage());
        }
    }

    /**
     * Null in gives null out, so callers can tell a missing array from an empty one.
     */
    public static List<String> parseStringList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public static LatLngFloor parseLatLngFloor(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Latitude comes from "latitude", else "lat"; longitude from "longitude", else "lng", else
        // "lon". When none is present, optDouble gives NaN rather than failing.
        double latitude = json.has("latitude") ? json.optDouble("latitude") : json.optDouble("lat");
        double longitude = json.has("longitude") ? json.optDouble("longitude") : json.has("lng") ? json.optDouble("lng") : json.optDouble("lon");
        return new LatLngFloor(latitude, longitude, optDouble(json, "floor"));
    }

    /*
     * Small helpers: a missing key and a JSON null both give null.
     */

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Double optDouble(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optDouble(key);
    }

    private static Integer optInt(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    private static Boolean optBoolean(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optBoolean(key);
    }

    private static String optJsonText(JSONObject json, String key) {
        // Returns the value's JSON text, so a nested object or array such as a geometry comes back
        // as a string.
        return json.isNull(key) ? null : json.opt(key).toString();
    }

    private static String iconBase64(JSONObject json) {
        // A value under "30" in the cache object wins over "iconBase64".
        JSONObject cache = json.optJSONObject("cache");
        if (cache != null && !cache.isNull("30")) {
            return cache.optString("30");
        }
        return optString(json, "iconBase64");
    }

    private static String iconUrl(JSONObject json) {
        // Tries "iconUrl" first and then "icon".
        String url = optString(json, "iconUrl");
        return url != null ? url : optString(json, "icon");
    }

    private static LatLngFloor coordinate(JSONObject json, String key, String otherKey) {
        // Called with both key orders: venues and places prefer "marker", while place details
        // prefer "markerCoordinate".
        JSONObject coordinate = json.optJSONObject(key);
        return parseLatLngFloor(coordinate != null ? coordinate : json.optJSONObject(otherKey));
    }

    private static LatLng parseLatLng(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Missing keys give NaN coordinates, not null.
        return new LatLng(json.optDouble("latitude"), json.optDouble("longitude"));
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Nested objects become nested maps and JSON null becomes Java null; arrays and
            // scalars are stored as org.json returns them.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    private static List<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so the whole list fails.
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    private static Date parseDate(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        // Numbers are taken as milliseconds since the epoch. Other values must be text in the UTC
        // pattern with milliseconds and a trailing Z; text that does not match gives null instead
        // of an error.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        // SimpleDateFormat holds mutable state, so a fresh one per call keeps concurrent parses
        // apart.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }

    private static LatLngBounds parseBounds(Object bounds) {
        // A four-number array is read as south, west, north, east: for [1, 2, 3, 4] the bounds are
        // north 3, east 4, south 1 and west 2.
        if (bounds instanceof JSONArray && ((JSONArray) bounds).length() == 4) {
            JSONArray array = (JSONArray) bounds;
            return LatLngBounds.from(array.optDouble(2), array.optDouble(3), array.optDouble(0), array.optDouble(1));
        }
        // The object form needs both southWest and northEast; if either is missing, the result is
        // null.
        if (bounds instanceof JSONObject) {
            LatLng southWest = parseLatLng(((JSONObject) bounds).optJSONObject("southWest"));
            LatLng northEast = parseLatLng(((JSONObject) bounds).optJSONObject("northEast"));
            if (southWest != null && northEast != null) {
                return LatLngBounds.from(northEast.getLatitude(), northEast.getLongitude(), southWest.getLatitude(), southWest.getLongitude());
            }
        }
        return null;
    }

    /*
     * Universes, translations, floors
     */

    static Universe parseUniverse(JSONObject json) {
        // A missing name becomes an empty string, not null.
        return new Universe(optString(json, "_id"), json.optString("name", ""));
    }

    static Universe parseUniverse(String body) throws JSONException {
        return parseUniverse(new JSONObject(body));
    }

    static List<Universe> parseFullUniverses(JSONArray array) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        if (array == null) {
            return universes;
        }
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // Each element is either a full object or just an id; a bare id yields a Universe with
            // that id and an empty name.
            universes.add(item instanceof JSONObject ? parseUniverse((JSONObject) item) : new Universe(item.toString(), ""));
        }
        return universes;
    }

    static List<Universe> parseUniverses(String body) throws JSONException {
        return parseFullUniverses(new JSONArray(body));
    }

    static List<Translation> parseTranslations(JSONArray array) throws JSONException {
        List<Translation> translations = new ArrayList<>();
        if (array == null) {
            return translations;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String subtitle = optString(json, "subtitle");
            // The subtitle accepts "subtitle" or "subTitle", and the first one wins.
            translations.add(new Translation(optString(json, "_id"), optString(json, "title"),
                    subtitle != null ? subtitle : optString(json, "subTitle"), optString(json, "details"), optString(json, "language")));
        }
        return translations;
    }

    static List<FloorTranslation> parseFLoorTranslationList(JSONArray array) throws JSONException {
        List<FloorTranslation> translations = new ArrayList<>();
        if (array == null) {
            return translations;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            translations.add(new FloorTranslation(optString(json, "language"), optString(json, "title"), optString(json, "shortTitle")));
        }
        return translations;
    }

    static FloorDetails parseFloorDetails(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        return new FloorDetails(optDouble(json, "number"), optString(json, "name"), parseFLoorTranslationList(json.optJSONArray("translations")));
    }

    /*
     * Venues
     */

    static Venue parseVenue(JSONObject json) throws JSONException {
        // When absent, universes and translations become empty lists, while externalIds stays
        // null.
        return new Venue(optString(json, "_id"), optString(json, "name"), optString(json, "owner"), optString(json, "alias"),
                optString(json, "defaultLanguage"), parseSupportedLanguages(json), iconUrl(json), iconBase64(json),
                coordinate(json, "marker", "markerCoordinate"), parseLatLng(json.optJSONObject("defaultCenter")), optDouble(json, "defaultZoom"),
                optJsonText(json, "geometry"), parseFullUniverses(json.optJSONArray("universes")), parseTranslations(json.optJSONArray("translations")),
                optBoolean(json, "areQrcodesDeployed"), optBoolean(json, "areIbeaconsDeployed"), parseDate(json, "updated"),
                json.optJSONObject("data"), json.optJSONObject("indoorLocationProviders"), optDouble(json, "defaultFloor"),
                optDouble(json, "defaultBearing"), optDouble(json, "defaultPitch"), parseStringList(json.optJSONArray("externalIds")));
    }

    static Venue parseVenue(String body) throws JSONException {
        return parseVenue(new JSONObject(body));
    }

    /**
     * Every element must be an object, or the whole list fails.
     */
    static List<Venue> parseVenues(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<Venue> venues = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            venues.add(parseVenue(array.getJSONObject(i)));
        }
        return venues;
    }

    static VenueDetails parseVenueDetails(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return new VenueDetails(optString(json, "_id"), optString(json, "name"), optString(json, "alias"), optString(json, "defaultLanguage"),
                parseSupportedLanguages(json), iconUrl(json), iconBase64(json), coordinate(json, "marker", "markerCoordinate"),
                parseLatLng(json.optJSONObject("defaultCenter")), optDouble(json, "defaultZoom"), optJsonText(json, "geometry"),
                parseFullUniverses(json.optJSONArray("universes")), parseTranslations(json.optJSONArray("translations")),
                json.optJSONObject("data"), json.optJSONObject("indoorLocationProviders"), optDouble(json, "defaultFloor"),
                optDouble(json, "defaultBearing"), optDouble(json, "defaultPitch"), parseStringList(json.optJSONArray("externalIds")));
    }

    /**
     * Unlike parseStringList, a missing array gives an empty list here.
     */
    private static List<String> parseSupportedLanguages(JSONObject json) {
        List<String> languages = parseStringList(json.optJSONArray("supportedLanguages"));
        return languages != null ? languages : new ArrayList<>();
    }

    /*
     * Places and place lists
     */

    static Place parsePlace(JSONObject json) throws JSONException {
        // Style fields sit either in a nested style object or, when that is absent, on the place
        // itself.
        JSONObject style = json.optJSONObject("style");
        if (style == null) {
            style = json;
        }
        // Icon fallback order: "iconUrl", then "icon", then the style's "markerUrl".
        String iconUrl = iconUrl(json);
        if (iconUrl == null) {
            iconUrl = optString(style, "markerUrl");
        }
        // Zoom limits default to 0 and 24 when absent, unlike most fields, which stay null.
        return new Place(optString(json, "_id"), optString(json, "venueId"), optString(json, "name"), optString(json, "alias"),
                iconUrl, iconBase64(json), optString(style, "fillColor"), optString(style, "strokeColor"),
                optDouble(style, "fillOpacity"), optDouble(style, "strokeOpacity"), optInt(style, "strokeWidth"), optInt(json, "order"),
                optDouble(json, "floor"), optBoolean(json, "isSearchable"), optBoolean(json, "isVisible"), optBoolean(json, "isClickable"),
                coordinate(json, "marker", "markerCoordinate"), coordinate(json, "entrance", "entranceCoordinate"), optJsonText(json, "geometry"),
                parseFullUniverses(json.optJSONArray("universes")), parseTranslations(json.optJSONArray("translations")),
                optString(json, "placeTypeId"), optBoolean(style, "markerDisplay"), json.optJSONObject("data"),
                json.optDouble("minZoom", 0), json.optDouble("maxZoom", 24), parseStringList(json.optJSONArray("photos")),
                toMapList(json.optJSONArray("openingHours")), optString(json, "phone"), optString(json, "website"), optInt(json, "capacity"),
                parseFloorDetails(json.optJSONObject("floorDetails")), parseStringList(json.optJSONArray("externalIds")));
    }

    static Place parsePlace(String body) throws JSONException {
        return parsePlace(new JSONObject(body));
    }

    static List<Place> parsePlaces(JSONArray array) throws JSONException {
        List<Place> places = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            places.add(parsePlace(array.getJSONObject(i)));
        }
        return places;
    }

    static List<Place> parsePlaces(String body) throws JSONException {
        return parsePlaces(new JSONArray(body));
    }

    static Placelist parsePlacelist(JSONObject json) throws JSONException {
        // A missing placeIds gives an empty list, and isSearchable defaults to true.
        List<String> placeIds = parseStringList(json.optJSONArray("placeIds"));
        return new Placelist(optString(json, "_id"), optString(json, "name"), optString(json, "alias"),
                parseTranslations(json.optJSONArray("translations")), parseFullUniverses(json.optJSONArray("universes")),
                placeIds != null ? placeIds : new ArrayList<>(), iconUrl(json), json.optBoolean("isSearchable", true),
                optString(json, "venueId"), json.optJSONObject("data"));
    }

    static Placelist parsePlacelist(String body) throws JSONException {
        return parsePlacelist(new JSONObject(body));
    }

    static List<Placelist> parsePlacelists(JSONArray array) throws JSONException {
        List<Placelist> placelists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            placelists.add(parsePlacelist(array.getJSONObject(i)));
        }
        return placelists;
    }

    static List<Placelist> parsePlacelists(String body) throws JSONException {
        return parsePlacelists(new JSONArray(body));
    }

    static PlaceDetails parsePlaceDetails(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONObject style = json.optJSONObject("style");
        List<IssueType> issueTypes = null;
        // issueTypes stays null unless the key holds an array.
        if (json.optJSONArray("issueTypes") != null) {
            issueTypes = parseIssueTypes(json.getJSONArray("issueTypes"));
        }
        // Here "floor" holds floor details, and the marker keys are tried in the opposite order to
        // parsePlace.
        return new PlaceDetails(optString(json, "_id"), optString(json, "name"), parseFloorDetails(json.optJSONObject("floor")),
                optJsonText(json, "geometry"), coordinate(json, "markerCoordinate", "marker"), toMap(json.optJSONObject("placeType")),
                toMap(json.optJSONObject("venue")), style != null ? parseStyle(style) : null, toMap(json.optJSONObject("data")),
                parseTranslations(json.optJSONArray("translations")), parseFullUniverses(json.optJSONArray("universes")),
                optString(json, "calendarEmail"), parseStringList(json.optJSONArray("photos")), toMapList(json.optJSONArray("openingHours")),
                optString(json, "phone"), optString(json, "website"), optInt(json, "capacity"), optString(json, "timezone"),
                optString(json, "shareLink"), toMapList(json.optJSONArray("calendarEvents")), issueTypes,
                parseStringList(json.optJSONArray("externalIds")));
    }

    static Style parseStyle(JSONObject json) {
        // Every style field is optional and stays null when absent.
        return new Style.Builder().icon(optString(json, "iconName")).strokeColor(optString(json, "strokeColor"))
                .strokeOpacity(optDouble(json, "strokeOpacity")).strokeWidth(optInt(json, "strokeWidth")).fillColor(optString(json, "fillColor"))
                .fillOpacity(optDouble(json, "fillOpacity")).markerDisplay(optBoolean(json, "markerDisplay")).shapeDisplay(optBoolean(json, "shapeDisplay"))
                .titleDisplay(optBoolean(json, "titleDisplay")).title(optString(json, "title"))
                .minZoom(optDouble(json, "minZoom")).maxZoom(optDouble(json, "maxZoom")).build();
    }

    static PellatroObject parsePellatroObject(JSONObject json) throws JSONException {
        // Dispatch on objectClass: "Venue" and "Placelist" get their own parser, and every other
        // value, including a missing one, is parsed as a place.
        String objectClass = json.optString("objectClass");
        if ("Venue".equals(objectClass)) {
            return parseVenue(json);
        } else if ("Placelist".equals(objectClass)) {
            return parsePlacelist(json);
        }
        return parsePlace(json);
    }

    /**
     * Same result as parseSearchResponse: a list that can mix venues, placelists and places.
     */
    static List<PellatroObject> parsePellatroObject(String body) throws JSONException {
        return parseSearchResponse(body);
    }

    static List<PellatroObject> parseSearchResponse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<PellatroObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(parsePellatroObject(array.getJSONObject(i)));
        }
        return objects;
    }

    /*
     * Layers and style sheets
     */

    static Layer parseLayer(JSONObject json) throws JSONException {
        String tilesZipUrl = optString(json, "tilesZipUrl");
        // optInt gives 0 for a missing zoom key, so these two are never null.
        Integer tilesMinZoom = json.optInt("tilesMinZoom");
        Integer tilesMaxZoom = json.optInt("tilesMaxZoom");
        Map<Integer, String> zipUrlsByZoom = new HashMap<>();
        if (tilesZipUrl != null) {
            // Adds one zip URL per zoom from min to max inclusive, with {z} replaced: zooms 15 to
            // 17 give three entries. If min is above max, the map stays empty.
            for (int zoom = tilesMinZoom; zoom <= tilesMaxZoom; zoom++) {
                zipUrlsByZoom.put(zoom, tilesZipUrl.replace("{z}", String.valueOf(zoom)));
            }
        }
        LatLngBounds bounds = parseBounds(json.opt("bounds"));
        // When bounds is absent or unreadable, four separate latitude and longitude fields are
        // used, but only if latitudeMin is present.
        if (bounds == null && json.has("latitudeMin")) {
            bounds = LatLngBounds.from(json.optDouble("latitudeMax"), json.optDouble("longitudeMax"),
                    json.optDouble("latitudeMin"), json.optDouble("longitudeMin"));
        }
        Double minZoom = optDouble(json, "minZoom");
        Double maxZoom = optDouble(json, "maxZoom");
        // Zoom limits are narrowed to float, and absent values stay null.
        return new Layer(optString(json, "_id"), optString(json, "name"), optDouble(json, "floor"), optString(json, "type"),
                optString(json, "tilesUrlTemplate"), tilesZipUrl, zipUrlsByZoom, optString(json, "venueId"), tilesMinZoom, tilesMaxZoom,
                parseFullUniverses(json.optJSONArray("universes")), optJsonText(json, "featureCollection"), optString(json, "styleSheet"),
                optInt(json, "order"), optJsonText(json, "geometry"), bounds,
                minZoom != null ? minZoom.floatValue() : null, maxZoom != null ? maxZoom.floatValue() : null);
    }

    static Layer parseLayer(String body) throws JSONException {
        return parseLayer(new JSONObject(body));
    }

    static List<Layer> parseLayers(JSONArray array) throws JSONException {
        List<Layer> layers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            layers.add(parseLayer(array.getJSONObject(i)));
        }
        return layers;
    }

    static List<Layer> parseLayers(String body) throws JSONException {
        return parseLayers(new JSONArray(body));
    }

    static List<StyleSheet> parseStyleSheets(JSONArray array) throws JSONException {
        List<StyleSheet> styleSheets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            List<StyleClass> styleClasses = new ArrayList<>();
            JSONArray classes = json.optJSONArray("styleClasses");
            // When styleClasses is absent, the loop adds nothing and the sheet gets an empty class
            // list.
            for (int j = 0; classes != null && j < classes.length(); j++) {
                JSONObject styleClass = classes.getJSONObject(j);
                // Missing colors become empty strings and missing opacities become 1.
                styleClasses.add(new StyleClass(styleClass.optString("name"), styleClass.optString("fillColor", ""),
                        (float) styleClass.optDouble("fillOpacity", 1), styleClass.optString("strokeColor", ""),
                        (float) styleClass.optDouble("strokeOpacity", 1)));
            }
            styleSheets.add(new StyleSheet(optString(json, "_id"), styleClasses));
        }
        return styleSheets;
    }

    /*
     * Directions
     */

    static DirectionMode parseDirectionMode(JSONObject json) {
        // A missing averageSpeed becomes 0.
        return new DirectionMode(optString(json, "_id"), optString(json, "name"), json.optDouble("averageSpeed", 0), optString(json, "type"));
    }

    static DirectionPointWrapper parseDirectionPointWrapper(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Coordinates are read only when a latitude key is present; otherwise latitude and
        // longitude stay null, as for a point given by place id.
        LatLngFloor coordinate = json.has("latitude") || json.has("lat") ? parseLatLngFloor(json) : null;
        return new DirectionPointWrapper.Builder()
                .latitude(coordinate != null ? coordinate.getLatitude() : null)
                .longitude(coordinate != null ? coordinate.getLongitude() : null)
                .floor(optDouble(json, "floor"))
                .placeId(optString(json, "placeId"))
                .placeListId(optString(json, "placeListId"))
                .venueId(optString(json, "venueId"))
                .build();
    }

    private static List<DirectionPointWrapper> parseDirectionPointWrappers(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<DirectionPointWrapper> wrappers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            wrappers.add(parseDirectionPointWrapper(array.getJSONObject(i)));
        }
        return wrappers;
    }

    static Route parseRoute(JSONObject json) throws JSONException {
        List<LatLng> path = new ArrayList<>();
        JSONArray pathJson = json.optJSONArray("path");
        for (int i = 0; pathJson != null && i < pathJson.length(); i++) {
            Object point = pathJson.get(i);
            // A path point is either a [latitude, longitude] array or an object with latitude and
            // longitude keys; any other element type fails the cast.
            if (point instanceof JSONArray) {
                path.add(new LatLng(((JSONArray) point).getDouble(0), ((JSONArray) point).getDouble(1)));
            } else {
                path.add(parseLatLng((JSONObject) point));
            }
        }
        return new Route(optDouble(json, "floor"), optDouble(json, "fromFloor"), optDouble(json, "toFloor"),
                optBoolean(json, "isStart"), optBoolean(json, "isEnd"), optDouble(json, "traveltime"), optDouble(json, "timeToEnd"),
                parseBounds(json.opt("bounds")), optDouble(json, "distance"), optString(json, "connectorTypeTo"),
                optString(json, "connectorTypeFrom"), path, parseFloorDetails(json.optJSONObject("floorDetails")),
                parseFloorDetails(json.optJSONObject("fromFloorDetails")), parseFloorDetails(json.optJSONObject("toFloorDetails")));
    }

    static Direction parseDirection(JSONObject json) throws JSONException {
        // Accepts "routes", else "route"; a body with neither throws.
        JSONArray routesJson = json.has("routes") ? json.getJSONArray("routes") : json.getJSONArray("route");
        List<Route> routes = new ArrayList<>();
        for (int i = 0; i < routesJson.length(); i++) {
            routes.add(parseRoute(routesJson.getJSONObject(i)));
        }
        List<Direction> subdirections = new ArrayList<>();
        JSONArray subdirectionsJson = json.optJSONArray("subdirections");
        for (int i = 0; subdirectionsJson != null && i < subdirectionsJson.length(); i++) {
            // Subdirections are parsed recursively by this same method.
            subdirections.add(parseDirection(subdirectionsJson.getJSONObject(i)));
        }
        JSONObject mode = json.optJSONObject("mode");
        // Distance and traveltime default to 0, while waypoints and mode stay null when absent.
        return new Direction(parseDirectionPointWrapper(json.optJSONObject("from")), parseDirectionPointWrapper(json.optJSONObject("to")),
                json.optDouble("distance", 0), json.optDouble("traveltime", 0), routes, parseBounds(json.opt("bounds")),
                parseDirectionPointWrappers(json.optJSONArray("waypoints")), subdirections, mode != null ? parseDirectionMode(mode) : null);
    }

    static Direction parseDirection(String body) throws JSONException {
        return parseDirection(new JSONObject(body));
    }

    static DistanceResponse parseDistanceResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<DirectionPointWrapperAndDistance> distances = new ArrayList<>();
        // "distances" is required, and a body without it throws.
        JSONArray array = json.getJSONArray("distances");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            JSONObject to = item.optJSONObject("to");
            // An entry names its target either in a nested "to" object or with point fields on the
            // entry itself.
            distances.add(new DirectionPointWrapperAndDistance(parseDirectionPointWrapper(to != null ? to : item),
                    optDouble(item, "distance"), optDouble(item, "traveltime")));
        }
        return new DistanceResponse(parseDirectionPointWrapper(json.optJSONObject("from")), distances);
    }

    /*
     * Issues
     */

    static List<IssueType> parseIssueTypes(JSONArray array) throws JSONException {
        List<IssueType> issueTypes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            issueTypes.add(new IssueType(optString(json, "_id"), optString(json, "name"), parseTranslations(json.optJSONArray("translations"))));
        }
        return issueTypes;
    }

    static List<IssueType> parseIssueTypes(String body) throws JSONException {
        return parseIssueTypes(new JSONArray(body));
    }

    static Issue parseIssue(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        String status = json.optString("status");
        String priority = json.optString("priority");
        // Status maps to 0 for "closed" and 1 otherwise. Priority maps to 2 for "high", 1 for
        // "medium" and 0 for anything else, including absent.
        return new Issue(optString(json, "_id"), optString(json, "venueId"), optString(json, "owner"), optString(json, "placeId"),
                optString(json, "reporterEmail"), "closed".equals(status) ? 0 : 1,
                "high".equals(priority) ? 2 : "medium".equals(priority) ? 1 : 0,
                optString(json, "summary"), optString(json, "description"), optString(json, "issueTypeId"));
    }

    static IssueError parseIssueError(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<IssueError.IssueFieldError> errors = new ArrayList<>();
        JSONArray array = json.optJSONArray("errors");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject error = array.getJSONObject(i);
            // errorField and errorCode fall back to the "other" constants of IssueFieldError when
            // absent.
            errors.add(new IssueError.IssueFieldError(optString(error, "message"),
                    error.optString("errorField", IssueError.IssueFieldError.ERROR_FIELD_OTHER),
                    error.optString("errorCode", IssueError.IssueFieldError.ERROR_CODE_OTHER),
                    parseStringList(error.optJSONArray("expected"))));
        }
        return new IssueError(optString(json, "message"), errors);
    }

    /*
     * Account, configuration and misc answers
     */

    static SDKConfig parseSDKConfig(String body) throws JSONException {
        // whiteLabel defaults to false.
        return new SDKConfig(new JSONObject(body).optBoolean("whiteLabel", false));
    }

    static UserInfo parseUser(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<Organization> organizations = null;
        JSONArray array = json.optJSONArray("organizations");
        // organizations stays null when the key is missing, so null and an empty list mean
        // different things.
        if (array != null) {
            organizations = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject organization = array.getJSONObject(i);
                organizations.add(new Organization(optString(organization, "_id"), optString(organization, "name")));
            }
        }
        return new UserInfo(optString(json, "displayName"), optString(json, "email"), organizations);
    }

    static ParsedUrlObject parseUrlObject(String body) throws JSONException {
        return new ParsedUrlObject(new JSONObject(body));
    }

    static Boolean parseHasChangedResponse(String body) throws JSONException {
        String text = body.trim();
        // The body is either an object with a required hasChanged flag or bare text; bare text
        // counts as true only for "true" in any letter case.
        if (text.startsWith("{")) {
            return new JSONObject(text).getBoolean("hasChanged");
        }
        return Boolean.parseBoolean(text);
    }
}
