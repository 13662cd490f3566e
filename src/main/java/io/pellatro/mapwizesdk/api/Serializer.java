/*
 * Converts the SDK's model, map, routing and error objects into org.json trees, and most
 * JSONObject results are stamped with an "objectClass" string that names the kind of value. The
 * class holds no state, and every method is static and builds a fresh tree, so calls can be made
 * in any order and from any caller. Composite methods assemble their output from the smaller
 * serializers: a Direction, for instance, is built from its routes, each route's path and bounds,
 * its waypoints and, recursively, its subdirections. Several types have two output shapes: the
 * methods ending in RN and their plain counterparts differ in key names and nesting (bounds as an
 * object or as a four-number array, route paths as LatLng objects or as pairs, a flat or nested
 * place style). Android's org.json put removes a key when the value is null, so many optional
 * fields simply vanish from the result instead of appearing as JSON null.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.map.ClickEvent;
import io.pellatro.mapwizesdk.map.DirectionOptions;
import io.pellatro.mapwizesdk.map.FollowUserMode;
import io.pellatro.mapwizesdk.map.LineOptions;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroIndoorLocation;
import io.pellatro.mapwizesdk.map.Marker;
import io.pellatro.mapwizesdk.map.MarkerOptions;
import io.pellatro.mapwizesdk.map.NavigationException;
import io.pellatro.mapwizesdk.map.NavigationInfo;
import io.pellatro.mapwizesdk.map.PlacePreview;
import io.pellatro.mapwizesdk.map.VenuePreview;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper whose public methods each take one SDK object (or list of them) and return
 * the matching JSONObject or JSONArray; nothing is cached between calls.
 */
public class Serializer {

    /**
     * Log tag for the error written when a click event carries an event type with no known
     * mapping.
     */
    public static final String TAG = Serializer.class.getCanonicalName();

    // Converts a map to a JSON object, recursing into nested maps
    private static JSONObject serializeMap(Map<String, Object> map) throws JSONException {
        // Builds a fresh object and copies each entry under the same key, so the input map is
        // never modified.
        JSONObject o = new JSONObject();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            // Only direct Map values are recursed into; a Map sitting inside a List or array is
            // handed to put unchanged. A map that contains itself, directly or through nested
            // maps, recurses until StackOverflowError. The raw cast means a nested map with
            // non-String keys fails with ClassCastException when its keys are read as Strings.
            if (value instanceof Map) {
                value = serializeMap((Map) value);
            }
            // A null value removes the key under org.json's put rules, so an entry such as "note"
            // -> null is absent from the result rather than written as JSON null.
            o.put(key, value);
        }
        return o;
    }

    /**
     * Returns null for a null coordinate, which lets callers pass the result straight to put and
     * have the key dropped. org.json rejects NaN or infinite latitude and longitude with
     * JSONException.
     */
    public static JSONObject serialize(LatLng coord) throws JSONException {
        if (coord == null) {
            return null;
        }
        JSONObject coordJson = new JSONObject();
        coordJson.put("objectClass", "LatLng");
        coordJson.put("latitude", coord.getLatitude());
        coordJson.put("longitude", coord.getLongitude());
        return coordJson;
    }

    /**
     * Writes only the fields that are non-null, so a wrapper holding just a placeId produces an
     * object with "objectClass" and "placeId" and no coordinates. A null wrapper yields null,
     * which callers rely on to drop optional endpoints.
     */
    public static JSONObject serialize(DirectionPointWrapper wrapper) throws JSONException {
        if (wrapper == null) {
            return null;
        }

        JSONObject directionPointObject = new JSONObject();
        directionPointObject.put("objectClass", "DirectionPointWrapper");
        if (wrapper.getLatitude() != null) {
            // Latitude goes out under two keys so readers expecting either spelling find it; for
            // latitude 48.85 both "latitude" and "lat" hold 48.85.
            directionPointObject.put("latitude", wrapper.getLatitude());
            directionPointObject.put("lat", wrapper.getLatitude());
        }
        if (wrapper.getLongitude() != null) {
            // Longitude is written under three keys; for longitude 2.35 the keys "longitude",
            // "lon" and "lng" all hold 2.35.
            directionPointObject.put("longitude", wrapper.getLongitude());
            directionPointObject.put("lon", wrapper.getLongitude());
            directionPointObject.put("lng", wrapper.getLongitude());
        }
        if (wrapper.getFloor() != null) {
            directionPointObject.put("floor", wrapper.getFloor());
        }
        if (wrapper.getPlaceId() != null) {
            directionPointObject.put("placeId", wrapper.getPlaceId());
        }
        if (wrapper.getPlaceListId() != null) {
            directionPointObject.put("placeListId", wrapper.getPlaceListId());
        }
        if (wrapper.getVenueId() != null) {
            directionPointObject.put("venueId", wrapper.getVenueId());
        }
        return directionPointObject;
    }

    /**
     * A null list returns null, letting callers drop "waypoints"; an empty list gives an empty
     * array. Each element goes through the null-checking overload, so a null wrapper is appended
     * as a null entry and the array keeps the list's length and order.
     */
    public static JSONArray serialize(List<DirectionPointWrapper> wrappers) throws JSONException {
        if (wrappers == null) {
            return null;
        } else {
            JSONArray jsonArray = new JSONArray();
            for (DirectionPointWrapper wrapper : wrappers) {
                // Resolved at compile time to serialize(DirectionPointWrapper) from the element
                // type, which writes the same keys as serializeDirectionPointWrapper, so this and
                // serializeDirectionPointWrappers give equal output.
                jsonArray.put(Serializer.serialize(wrapper));
            }
            return jsonArray;
        }
    }

    /**
     * Same contract as serialize(List): null in, null out; otherwise one entry per element in list
     * order, with null elements kept as null entries.
     */
    public static JSONArray serializeDirectionPointWrappers(List<DirectionPointWrapper> wrappers) throws JSONException {
        if (wrappers == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (DirectionPointWrapper wrapper : wrappers) {
            jsonArray.put(serializeDirectionPointWrapper(wrapper));
        }
        return jsonArray;
    }

    /**
     * The userInfo argument is dereferenced without a check, so null throws NullPointerException.
     * A null display name or email simply leaves that key out.
     */
    public static JSONObject serializeUserInfo(UserInfo userInfo) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "UserInfo");
        o.put("displayName", userInfo.getDisplayName());
        o.put("email", userInfo.getEmail());
        // Organizations are written only when the list exists; an empty list gives an empty
        // "organizations" array, while null omits the key.
        if (userInfo.getOrganizations() != null) {
            JSONArray organizations = new JSONArray();
            List<Organization> organizationsList = userInfo.getOrganizations();
            for (int i = 0; i < organizationsList.size(); i++) {
                organizations.put(Serializer.serializeOrganization(organizationsList.get(i)));
            }
            o.put("organizations", organizations);
        }
        return o;
    }

    /**
     * Writes the id under "_id", the key the other id-bearing serializers in this class also use.
     */
    public static JSONObject serializeOrganization(Organization organization) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Organization");
        o.put("_id", organization.getId());
        o.put("name", organization.getName());
        return o;
    }

    /**
     * Every field is written unconditionally; any getter returning a null object only removes its
     * key, but a null directionMode throws NullPointerException.
     */
    public static JSONObject serializeDirectionMode(DirectionMode directionMode) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DirectionMode");
        o.put("_id", directionMode.getId());
        o.put("name", directionMode.getName());
        o.put("averageSpeed", directionMode.getAverageSpeed());
        o.put("type", directionMode.getType());
        o.put("drawableId", directionMode.getDrawableId());

        return o;
    }

    /**
     * Endpoints and waypoints use the null-returning serialize overloads, so a request without
     * waypoints has no "waypoints" key. The optimisation flag lives in a nested "options" object
     * that is always present, and the travel mode is reduced to its id, never the full mode.
     */
    public static JSONObject serializeDirectionRequestObject(DirectionRequest request) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DirectionRequestObject");
        o.put("from", serialize(request.getFrom()));
        o.put("to", serialize(request.getTo()));
        o.put("waypoints", serialize(request.getWaypoints()));
        o.put("sortByTraveltime", request.isSortByTraveltime());
        JSONObject options = new JSONObject();
        options.put("waypointOptimize", request.isWaypointOptimize());
        o.put("options", options);
        if (request.getMode() != null) {
            o.put("modeId", request.getMode().getId());
        }
        // The accessibility flag is an object (it is compared against null), so an unset value
        // leaves "isAccessible" out instead of writing false.
        if (request.isAccessible() != null) {
            o.put("isAccessible", request.isAccessible());
        }
        return o;
    }

    /**
     * The distances list is iterated without a null check, so a response with null distances
     * throws NullPointerException; each entry keeps its target location nested under "to".
     */
    public static JSONObject serializeDistanceReponse(DistanceResponse distanceResponse) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DistanceResponse");
        o.put("from", serialize(distanceResponse.getFrom()));
        o.put("distances", serializeDirectionPointWrapperAndDistances(distanceResponse.getDistances()));
        return o;
    }

    /**
     * Compresses the bitmap to PNG into memory and stores it as base64 text. PNG is lossless, so
     * Android ignores the quality argument of 100 for this format.
     */
    public static JSONObject serializeBitmap(Bitmap bitmap) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "IconBase64");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // Base64.DEFAULT wraps its output with line feeds, so the stored string contains newline
        // characters that readers must tolerate.
        o.put("iconBase64",  Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
        return o;
    }

    /**
     * Encodes bounds as a bare array in south, west, north, east order; a box spanning latitudes
     * 48.80 to 48.90 and longitudes 2.25 to 2.42 becomes [48.80, 2.25, 48.90, 2.42]. The RN
     * serializers use serializeLatLngBounds instead.
     */
    public static JSONArray serializeBounds(LatLngBounds bounds) throws JSONException {
        JSONArray outerArray = new JSONArray();
        outerArray.put(bounds.getLatSouth());
        outerArray.put(bounds.getLonWest());
        outerArray.put(bounds.getLatNorth());
        outerArray.put(bounds.getLonEast());
        return outerArray;
    }

    public static JSONObject serializeClickEvent(ClickEvent clickEvent) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "ClickEvent");
        o.put("latLngFloor", serializeLatLngFloor(clickEvent.getLatLngFloor()));
        // The integer event type picks both the "eventType" string and which preview is attached:
        // 2 adds a venue preview, 1 a place preview, 0 only the map click with no preview.
        switch (clickEvent.getEventType()) {
            case 2:
                o.put("eventType", "venue_click");
                o.put("venuePreview", Serializer.serializeVenuePreview(clickEvent.getVenuePreview()));
                break;
            case 1:
                o.put("eventType", "place_click");
                o.put("placePreview", Serializer.serializePlacePreview(clickEvent.getPlacePreview()));
                break;
            case 0:
                o.put("eventType", "map_click");
                break;
            default:
                // An unrecognised type is logged and the object is still returned, carrying only
                // "objectClass" and "latLngFloor" with no "eventType".
                Log.e(TAG, "can't find click object");
        }
        return o;
    }

    /**
     * Plain form of a direction: routes are written under the key "route", bounds as the
     * four-number array and endpoints through the null-returning overloads. serializeDirectionRN
     * produces the RN shape of the same data.
     */
    public static JSONObject serializeDirection(Direction direction) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Direction");
        o.put("from", serialize(direction.getFrom()));
        o.put("to", serialize(direction.getTo()));
        o.put("distance", direction.getDistance());
        o.put("traveltime", direction.getTraveltime());
        o.put("route", serializeRoutes(direction.getRoutes()));
        o.put("bounds", serializeBounds(direction.getBounds()));
        // Waypoints use the list overload, which returns null for a null list, so a direction
        // without waypoints has no "waypoints" key.
        o.put("waypoints", serialize(direction.getWaypoints()));
        // Recurses through subdirections; the recursion ends at directions whose subdirection list
        // is empty, and every level must supply non-null routes and subdirections lists or the
        // loops throw NullPointerException.
        o.put("subdirections", serializeDirections(direction.getSubdirections()));
        return o;
    }

    /**
     * Preserves route order; a null list throws NullPointerException and an empty one gives an
     * empty array.
     */
    public static JSONArray serializeRoutes(List<Route> routes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Route route : routes) {
            array.put(Serializer.serializeRoute(route));
        }
        return array;
    }

    /**
     * Calls serializeDirection for each entry, which calls back here for that entry's
     * subdirections, giving a depth-first walk of the direction tree.
     */
    public static JSONArray serializeDirections(List<Direction> directions) throws JSONException {
        JSONArray array = new JSONArray();
        for (Direction direction : directions) {
            array.put(serializeDirection(direction));
        }
        return array;
    }

    /**
     * Marker and line option sub-objects are added only when set, so each absent style leaves its
     * key out. Each present one goes through the private MarkerOptions or LineOptions overloads.
     */
    public static JSONObject serializeDirectionOptions(DirectionOptions directionOptions) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DirectionOptions");
        if (directionOptions.getStartMarkerOptions() != null) {
            o.put("startMarkerOptions", Serializer.serialize(directionOptions.getStartMarkerOptions()));
        }
        if (directionOptions.getEndMarkerOptions() != null) {
            o.put("endMarkerOptions", Serializer.serialize(directionOptions.getEndMarkerOptions()));
        }
        if (directionOptions.getBackgroundLineOptions() != null) {
            o.put("backgroundLineOptions", Serializer.serialize(directionOptions.getBackgroundLineOptions()));
        }
        if (directionOptions.getForegroundLineOptions() != null) {
            o.put("foregroundLineOptions", Serializer.serialize(directionOptions.getForegroundLineOptions()));
        }
        if (directionOptions.getProgressLineOptions() != null) {
            o.put("progressLineOptions", Serializer.serialize(directionOptions.getProgressLineOptions()));
        }
        // Icon names are written unconditionally, but a null name still removes its key under
        // put's null rule; the four boolean flags are always present.
        o.put("startMarkerIconName", directionOptions.getStartMarkerIconName());
        o.put("endMarkerIconName", directionOptions.getEndMarkerIconName());
        o.put("displayStartMarker", directionOptions.isDisplayStartMarker());
        o.put("displayEndMarker", directionOptions.isDisplayEndMarker());
        o.put("centerOnStart", directionOptions.isCenterOnStart());
        o.put("displayStartingFloor", directionOptions.isDisplayStartingFloor());
        return o;
    }

    /**
     * Shared by serializeDirectionOptions and serializeMarker. The marker options object must be
     * non-null, since no check guards the getters.
     */
    private static JSONObject serialize(MarkerOptions markerOptions) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "MarkerOptions");
        o.put("iconName", markerOptions.getIconName());
        o.put("title", markerOptions.getTitle());
        o.put("iconScale", markerOptions.getIconScale());
        o.put("titleColor", markerOptions.getTitleColor());
        o.put("titleAnchor", markerOptions.getTitleAnchor());
        o.put("iconAnchor", markerOptions.getIconAnchor());
        // The title offset list is copied element by element into an array, so offsets [0.0, 1.5]
        // become [0.0, 1.5]; a null list leaves "titleOffset" out.
        if (markerOptions.getTitleOffset() != null) {
            JSONArray array = new JSONArray();
            for (Float offset : markerOptions.getTitleOffset()) {
               array.put(offset);
            }
            o.put("titleOffset", array);
        }
        o.put("titleFontSize", markerOptions.getTitleFontSize());
        return o;
    }

    /**
     * Writes every line style property directly; only the dash pattern is guarded, because it has
     * to be iterated.
     */
    private static JSONObject serialize(LineOptions lineOptions) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "LineOptions");
        o.put("lineWidth", lineOptions.getLineWidth());
        o.put("lineColor", lineOptions.getLineColor());
        o.put("lineBlur", lineOptions.getLineBlur());
        o.put("lineOpacity", lineOptions.getLineOpacity());
        o.put("lineMiterLimit", lineOptions.getLineMiterLimit());
        o.put("lineRoundLimit", lineOptions.getLineRoundLimit());
        o.put("lineJoin", lineOptions.getLineJoin());
        o.put("lineCap", lineOptions.getLineCap());
        // Dash lengths are appended in order, so a pattern of [2.0, 1.0] stays [2.0, 1.0].
        if (lineOptions.getLineDashPattern() != null) {
            JSONArray array = new JSONArray();
            for (Float offset : lineOptions.getLineDashPattern()) {
                array.put(offset);
            }
            o.put("lineDashPattern", array);
        }

        return o;
    }

    public static JSONObject serializeDirectionPointWrapperAndDistance(DirectionPointWrapperAndDistance wrapperAndDistance) throws JSONException {
        JSONObject o = new JSONObject();
        // The target location is built as a separate object and nested under "to", and only the
        // outer object gets an "objectClass"; serializeDirectionPointWrapperAndDistanceRN writes
        // the same fields flat instead.
        JSONObject wrapperObj = new JSONObject();
        o.put("objectClass", "DirectionPointWrapperAndDistance");
        wrapperObj.put("latitude", wrapperAndDistance.getLatitude());
        wrapperObj.put("longitude", wrapperAndDistance.getLongitude());
        wrapperObj.put("floor", wrapperAndDistance.getFloor());
        wrapperObj.put("placeId", wrapperAndDistance.getPlaceId());
        wrapperObj.put("venueId", wrapperAndDistance.getVenueId());
        wrapperObj.put("placeListId", wrapperAndDistance.getPlaceListId());
        o.put("to", wrapperObj);
        o.put("distance", wrapperAndDistance.getDistance());
        o.put("traveltime", wrapperAndDistance.getTraveltime());
        return o;
    }

    /**
     * Input must be a non-null list; output keeps the list's order and length.
     */
    public static JSONArray serializeDirectionPointWrapperAndDistances(List<DirectionPointWrapperAndDistance> wrappersAndDistances) throws JSONException {
        JSONArray array = new JSONArray();
        for (DirectionPointWrapperAndDistance wrapperAndDistance : wrappersAndDistances) {
            array.put(serializeDirectionPointWrapperAndDistance(wrapperAndDistance));
        }
        return array;
    }

    /**
     * Only the message is written; a null message leaves "errorMessage" out.
     */
    public static JSONObject serializeNavigationException(NavigationException exception) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "NavigationException");
        o.put("errorMessage", exception.getMessage());
        return o;
    }

    /**
     * Copies the provider, position, floor and time; the position values follow org.json's rule
     * that NaN or infinite numbers throw JSONException.
     */
    public static JSONObject serializeIndoorLocation(IndoorLocation indoorLocation) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "IndoorLocation");
        o.put("provider", indoorLocation.getProvider());
        o.put("latitude", indoorLocation.getLatitude());
        o.put("longitude", indoorLocation.getLongitude());
        o.put("floor", indoorLocation.getFloor());
        o.put("time", indoorLocation.getTime());
        return o;
    }

    public static JSONObject serializePellatroIndoorLocation(PellatroIndoorLocation indoorLocation) throws JSONException {
        // The argument is passed where an IndoorLocation is expected, so this compiles only
        // because PellatroIndoorLocation is assignable to IndoorLocation; any extra fields it may
        // hold are not written.
        JSONObject o = serializeIndoorLocation(indoorLocation);
        // put replaces the "objectClass" written by serializeIndoorLocation, so the result carries
        // the same fields under the PellatroIndoorLocation tag.
        o.put("objectClass", "PellatroIndoorLocation");
        return o;
    }

    public static JSONObject serializeLatLngFloor(LatLngFloor latLngFloor) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "LatLngFloor");
        o.put("latitude", latLngFloor.getLatitude());
        o.put("longitude", latLngFloor.getLongitude());
        o.put("floor", latLngFloor.getFloor());
        return o;
    }

    /**
     * Duration, distance and location delta are always written. Each location is added only when
     * present and goes through serializeIndoorLocation, so nested locations are tagged
     * "IndoorLocation".
     */
    public static JSONObject serializeNavigationInfo(NavigationInfo navigationInfo) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "NavigationInfo");
        o.put("duration", navigationInfo.getDuration());
        o.put("distance", navigationInfo.getDistance());
        o.put("locationDelta", navigationInfo.getLocationDelta());
        if (navigationInfo.getReportedLocation() != null) {
            o.put("reportedLocation", Serializer.serializeIndoorLocation(navigationInfo.getReportedLocation()));
        }
        if (navigationInfo.getConstrainedLocation() != null) {
            o.put("constrainedLocation", Serializer.serializeIndoorLocation(navigationInfo.getConstrainedLocation()));
        }
        return o;
    }

    /**
     * Copies each configuration value as returned by its getter, and a null string value leaves
     * its key out.
     */
    public static JSONObject serializePellatroConfiguration(PellatroConfiguration pellatroConfiguration) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PellatroConfiguration");
        o.put("apiKey", pellatroConfiguration.getApiKey());
        o.put("serverScheme", pellatroConfiguration.getServerScheme());
        o.put("serverHost", pellatroConfiguration.getServerHost());
        o.put("serverUrl", pellatroConfiguration.getServerUrl());
        o.put("styleUrl", pellatroConfiguration.getStyleUrl());
        o.put("cacheSize", pellatroConfiguration.getCacheSize());
        o.put("refreshInterval", pellatroConfiguration.getRefreshInterval());
        o.put("telemetryEnabled", pellatroConfiguration.isTelemetryEnabled());
        return o;
    }

    /**
     * Records the exception message and, if there is a cause, only that cause's message; deeper
     * causes and stack traces are not included.
     */
    public static JSONObject serializeOfflineException(OfflineException exception) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "OfflineException");
        o.put("errorMessage", exception.getMessage());
        if (exception.getCause() != null) {
            o.put("cause", exception.getCause().getMessage());
        }
        return o;
    }

    /**
     * The venue and universe are serialized in full through serializeVenue and serializeUniverse,
     * so both must be non-null, and the venue's own nested lists must be non-null too.
     */
    public static JSONObject serializeOfflineRegion(OfflineRegion offlineRegion) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "OfflineRegion");
        o.put("venue", serializeVenue(offlineRegion.getVenue()));
        o.put("universe", serializeUniverse(offlineRegion.getUniverse()));
        o.put("minZoom", offlineRegion.getMinZoom());
        o.put("maxZoom", offlineRegion.getMaxZoom());
        return o;
    }

    /**
     * Scalars are written directly and drop out when null; the venue id restriction list is copied
     * only when present.
     */
    public static JSONObject serializeMapOptions(MapOptions mapOptions) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "MapOptions");
        o.put("floor", mapOptions.getFloor());
        o.put("language", mapOptions.getLanguage());
        o.put("universeId", mapOptions.getUniverseId());
        o.put("centerOnVenueId", mapOptions.getCenterOnVenueId());
        o.put("centerOnPlaceId", mapOptions.getCenterOnPlaceId());
        if (mapOptions.getRestrictContentToVenueIds() != null) {
            JSONArray array = new JSONArray();
            List<String> restrictContentToVenueIds = mapOptions.getRestrictContentToVenueIds();
            // Copies ids in list order; duplicates are kept, so ["a", "a"] stays ["a", "a"].
            for (int i = 0; i < restrictContentToVenueIds.size(); i++) {
                array.put(restrictContentToVenueIds.get(i));
            }
            o.put("restrictContentToVenueIds", array);
        }
        o.put("restrictContentToOrganizationId", mapOptions.getRestrictContentToOrganizationId());
        o.put("logoClickable", mapOptions.isLogoClickable());
        o.put("mainColor", mapOptions.getMainColor());
        return o;
    }

    /**
     * The enum becomes a lower-case string under "followUserMode". Switching on a null enum throws
     * NullPointerException.
     */
    public static JSONObject serializeFollowUserMode(FollowUserMode followUserMode) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "FollowUserMode");
        switch (followUserMode) {
            case FOLLOW_USER:
                o.put("followUserMode", "follow_user");
                break;
            case FOLLOW_USER_AND_HEADING:
                o.put("followUserMode", "follow_user_and_heading");
                break;
            // Any constant other than the two listed, whichever it is, is reported as "none".
            default:
                o.put("followUserMode", "none");
        }
        return o;
    }

    /**
     * Returns null for a null filter; otherwise writes only the criteria that are set, so a filter
     * with just venueId "v1" yields {"objectClass":"ApiFilter","venueId":"v1"}.
     */
    public static JSONObject serializeApiFilter(ApiFilter apiFilter) throws JSONException {
        if (apiFilter == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("objectClass", "ApiFilter");
        if (apiFilter.getVenueId() != null) {
            o.put("venueId", apiFilter.getVenueId());
        }
        if (apiFilter.getVisible() != null) {
            // The visibility getter's value is written under the key "isVisible", not under the
            // getter's spelling.
            o.put("isVisible", apiFilter.getVisible());
        }
        if (apiFilter.getAlias() != null) {
            o.put("alias", apiFilter.getAlias());
        }
        if (apiFilter.getName() != null) {
            o.put("name", apiFilter.getName());
        }
        if (apiFilter.getOrganizationId() != null) {
            o.put("organizationId", apiFilter.getOrganizationId());
        }
        if (apiFilter.getUniverseId() != null) {
            o.put("universeId", apiFilter.getUniverseId());
        }
        if (apiFilter.getFloor() != null) {
            o.put("floor", apiFilter.getFloor());
        }
        if (apiFilter.getLatitudeMin() != null) {
            o.put("latitudeMin", apiFilter.getLatitudeMin());
        }
        if (apiFilter.getLatitudeMax() != null) {
            o.put("latitudeMax", apiFilter.getLatitudeMax());
        }
        if (apiFilter.getLongitudeMin() != null) {
            o.put("longitudeMin", apiFilter.getLongitudeMin());
        }
        if (apiFilter.getLongitudeMax() != null) {
            o.put("longitudeMax", apiFilter.getLongitudeMax());
        }
        // The id list is copied element by element; an empty list gives an empty "venueIds" array,
        // while a null list omits the key.
        if (apiFilter.getVenueIds() != null) {
            JSONArray venueIdsArray = new JSONArray();
            List<String> venueIds = apiFilter.getVenueIds();
            for (int i = 0; i < venueIds.size(); i++) {
                venueIdsArray.put(venueIds.get(i));
            }
            o.put("venueIds", venueIdsArray);
        }
        return o;
    }

    /**
     * Writes each coordinate as a two-number [latitude, longitude] pair, so a path through (48.85,
     * 2.35) and (48.86, 2.36) becomes [[48.85, 2.35], [48.86, 2.36]]. A null path throws
     * NullPointerException.
     */
    public static JSONArray serializePath(List<LatLng> path) throws JSONException {
        JSONArray array = new JSONArray();
        for (LatLng coord : path) {
            JSONArray coordArray = new JSONArray();
            coordArray.put(coord.getLatitude());
            coordArray.put(coord.getLongitude());
            array.put(coordArray);
        }
        return array;
    }

    /**
     * Plain form of a route: floor details appear only when set, bounds use the four-number array
     * and the path uses bare coordinate pairs. serializeRouteRN writes the RN variant, which adds
     * "traveltime" and leaves out floor details.
     */
    public static JSONObject serializeRoute(Route route) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Route");
        o.put("floor", route.getFloor());
        if (route.getFloorDetails() != null) {
            o.put("floorDetails", Serializer.serializeFloorDetails(route.getFloorDetails()));
        }
        o.put("fromFloor", route.getFromFloor());
        if (route.getFromFloorDetails() != null) {
            o.put("fromFloorDetails", Serializer.serializeFloorDetails(route.getFromFloorDetails()));
        }
        o.put("toFloor", route.getToFloor());
        if (route.getToFloorDetails() != null) {
            o.put("toFloorDetails", Serializer.serializeFloorDetails(route.getToFloorDetails()));
        }
        o.put("isStart", route.getStart());
        o.put("isEnd", route.getEnd());
        o.put("distance", route.getDistance());
        o.put("timeToEnd", route.getTimeToEnd());
        // getBounds must return non-null bounds, because serializeBounds reads them without a
        // check.
        o.put("bounds", serializeBounds(route.getBounds()));
        o.put("connectorTypeTo", route.getConnectorTypeTo());
        o.put("connectorTypeFrom", route.getConnectorTypeFrom());
        o.put("path", serializePath(route.getPath()));
        return o;
    }

    /**
     * Both spellings of the subtitle key get the same value, so a subtitle of null removes both
     * keys.
     */
    public static JSONObject serializeTranslation(Translation translation) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Translation");
        o.put("_id", translation.getId());
        o.put("title", translation.getTitle());
        // the subtitle is written under both key spellings
        o.put("subTitle", translation.getSubtitle());
        o.put("subtitle", translation.getSubtitle());
        o.put("details", translation.getDetails());
        o.put("language", translation.getLanguage());
        return o;
    }

    /**
     * A null translations list throws NullPointerException; callers that treat translations as
     * optional check for null first.
     */
    public static JSONArray serializeTranslations(List<Translation> translations) throws JSONException {
        JSONArray array = new JSONArray();
        for (Translation translation : translations) {
            array.put(serializeTranslation(translation));
        }
        return array;
    }

    /**
     * The issue type's translations are serialized without a guard, so its list must be non-null.
     */
    public static JSONObject serializeIssueType(IssueType issueType) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "IssueType");
        o.put("_id", issueType.getId());
        o.put("name", issueType.getName());
        o.put("translations", serializeTranslations(issueType.getTranslations()));
        return o;
    }

    /**
     * All style fields are written as returned; a null colour or icon name removes that key.
     */
    public static JSONObject serializeStyle(Style style) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Style");
        o.put("fillColor", style.getFillColor());
        o.put("fillOpacity", style.getFillOpacity());
        o.put("markerDisplay", style.getMarkerDisplay());
        o.put("titleDisplay", style.getTitleDisplay());
        o.put("shapeDisplay", style.getShapeDisplay());
        o.put("strokeColor", style.getStrokeColor());
        o.put("strokeOpacity", style.getStrokeOpacity());
        o.put("strokeWidth", style.getStrokeWidth());
        o.put("iconName", style.getIconName());
        o.put("title", style.getTitle());
        return o;
    }

    /**
     * Translations are optional here and omitted when null, whereas serializeFloorDetails requires
     * them.
     */
    public static JSONObject serializeFloor(Floor floor) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Floor");
        o.put("number", floor.getNumber());
        o.put("name", floor.getName());
        if (floor.getTranslations() != null) {
            o.put("translations", serializeFloorTranslations(floor.getTranslations()));
        }
        return o;
    }

    /**
     * Carries the error code next to the message; a null message leaves "errorMessage" out.
     */
    public static JSONObject serializePellatroApiError(PellatroApiError exception) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PellatroApiError");
        o.put("errorCode", exception.getErrorCode());
        o.put("errorMessage", exception.getMessage());
        return o;
    }

    public static JSONObject serializePellatroParseError(PellatroParseError exception) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PellatroParseError");
        // Uses toString() instead of getMessage(); with Throwable's own toString this is the class
        // name followed by the message, if there is one.
        o.put("errorMessage", exception.toString());
        return o;
    }

    /**
     * Builds the plain venue shape. The supported languages, universes and translations lists are
     * iterated without checks, so all three must be non-null, and the geometry string must parse
     * as a JSON object.
     */
    public static JSONObject serializeVenue(Venue venue) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Venue");
        o.put("_id", venue.getId());
        o.put("name", venue.getName());
        o.put("owner", venue.getOwner());
        o.put("alias", venue.getAlias());
        o.put("defaultLanguage", venue.getDefaultLanguage());
        JSONArray supportedLanguages = new JSONArray();
        for (String supportedLanguage : venue.getSupportedLanguages()) {
            supportedLanguages.put(supportedLanguage);
        }
        o.put("supportedLanguages", supportedLanguages);
        // The icon URL is written under both "icon" and "iconUrl" so readers using either key find
        // it.
        o.put("icon", venue.getIconUrl());
        o.put("iconUrl", venue.getIconUrl());
        o.put("iconBase64", venue.getIconBase64());
        JSONObject cache = new JSONObject();
        // The base64 icon is also nested inside a "cache" object under the key "30"; a null icon
        // leaves that object empty.
        cache.put("30",  venue.getIconBase64());
        o.put("cache", cache);
        // The same JSONObject instance is placed under "marker" and "markerCoordinate", so any
        // later change to one entry is visible through the other. A null coordinate yields null
        // and removes both keys.
        JSONObject markerCoordinate = Serializer.serialize(venue.getMarkerCoordinate());
        o.put("marker", markerCoordinate);
        o.put("markerCoordinate", markerCoordinate);
        JSONObject defaultCenter = Serializer.serialize(venue.getDefaultCenter());
        o.put("defaultCenter", defaultCenter);
        o.put("defaultZoom", venue.getDefaultZoom());
        o.put("defaultFloor", venue.getDefaultFloor());
        o.put("defaultPitch", venue.getDefaultPitch());
        o.put("defaultBearing", venue.getDefaultBearing());
        // Parses the stored geometry text into a JSON object; text that is not a JSON object makes
        // the whole call throw JSONException.
        o.put("geometry", new JSONObject(venue.getGeometryAsString()));
        o.put("universes", Serializer.serializeUniverses(venue.getUniverses()));
        o.put("translations", Serializer.serializeTranslations(venue.getTranslations()));
        o.put("areQrcodesDeployed", venue.getAreQrcodesDeployed());
        o.put("areIbeaconsDeployed", venue.getAreIbeaconsDeployed());
        // The update time is written as the number returned by getTime() and only when an update
        // time exists.
        if (venue.getUpdated() != null) {
            o.put("updated", venue.getUpdated().getTime());
        }
        o.put("data", venue.getData());
        if (venue.getIndoorLocationProviders() != null) {
            o.put("indoorLocationProviders", venue.getIndoorLocationProviders());
        }
        if (venue.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(venue.getExternalIds()));
        }
        return o;
    }

    /**
     * Also tagged "Venue", so readers cannot tell this shape from serializeVenue's by tag. It
     * writes no owner, deployment flags or update time, and it has the same non-null preconditions
     * on languages, universes, translations and geometry.
     */
    public static JSONObject serializeVenueDetails(VenueDetails venue) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Venue");
        o.put("_id", venue.getId());
        o.put("name", venue.getName());
        o.put("alias", venue.getAlias());
        o.put("defaultLanguage", venue.getDefaultLanguage());
        JSONArray supportedLanguages = new JSONArray();
        for (String supportedLanguage : venue.getSupportedLanguages()) {
            supportedLanguages.put(supportedLanguage);
        }
        o.put("supportedLanguages", supportedLanguages);
        o.put("icon", venue.getIconUrl());
        o.put("iconUrl", venue.getIconUrl());
        o.put("iconBase64", venue.getIconBase64());
        JSONObject cache = new JSONObject();
        cache.put("30",  venue.getIconBase64());
        o.put("cache", cache);
        JSONObject markerCoordinate = Serializer.serialize(venue.getMarkerCoordinate());
        o.put("marker", markerCoordinate);
        o.put("markerCoordinate", markerCoordinate);
        JSONObject defaultCenter = Serializer.serialize(venue.getDefaultCenter());
        o.put("defaultCenter", defaultCenter);
        o.put("defaultZoom", venue.getDefaultZoom());
        o.put("defaultFloor", venue.getDefaultFloor());
        o.put("defaultPitch", venue.getDefaultPitch());
        o.put("defaultBearing", venue.getDefaultBearing());
        o.put("geometry", new JSONObject(venue.getGeometryAsString()));
        o.put("universes", Serializer.serializeUniverses(venue.getUniverses()));
        o.put("translations", Serializer.serializeTranslations(venue.getTranslations()));
        o.put("data", venue.getData());
        // Written without a guard, but a null value still removes the key.
        o.put("indoorLocationProviders", venue.getIndoorLocationProviders());
        if (venue.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(venue.getExternalIds()));
        }
        return o;
    }

    /**
     * The default centre goes through serializeLatLngFloor, whose overload is chosen from the
     * getter's static type; external ids are added only when present.
     */
    public static JSONObject serializePlacePreview(PlacePreview placePreview) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PlacePreview");
        o.put("_id", placePreview.getId());
        o.put("title", placePreview.getTitle());
        o.put("subtitle", placePreview.getSubtitle());
        o.put("iconUrl", placePreview.getIconUrl());
        o.put("defaultCenter", serializeLatLngFloor(placePreview.getDefaultCenter()));
        o.put("defaultZoom", placePreview.getDefaultZoom());
        if (placePreview.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(placePreview.getExternalIds()));
        }
        return o;
    }

    /**
     * Unlike serialize(LatLng), this version has no null check, so a null coordinate throws
     * NullPointerException.
     */
    public static JSONObject serializeLatLng(LatLng latLng) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "LatLng");
        o.put("latitude", latLng.getLatitude());
        o.put("longitude", latLng.getLongitude());
        return o;
    }

    /**
     * Encodes bounds as an object holding its south-west and north-east corners as LatLng objects;
     * this is the form the RN direction, route and layer serializers use.
     */
    public static JSONObject serializeLatLngBounds(LatLngBounds bounds) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "LatLngBounds");
        o.put("southWest", serializeLatLng(bounds.getSouthWest()));
        o.put("northEast", serializeLatLng(bounds.getNorthEast()));
        return o;
    }

    /**
     * Writes the same keys and aliases as serialize(DirectionPointWrapper), with the same
     * null-to-null contract, and is used by the RN direction and distance serializers.
     */
    public static JSONObject serializeDirectionPointWrapper(DirectionPointWrapper wrapper) throws JSONException {
        if (wrapper == null) {
            return null;
        }
        JSONObject o = new JSONObject();

        o.put("objectClass", "DirectionPointWrapper");
        if (wrapper.getLatitude() != null) {
            o.put("latitude", wrapper.getLatitude());
            o.put("lat", wrapper.getLatitude());
        }
        if (wrapper.getLongitude() != null) {
            o.put("longitude", wrapper.getLongitude());
            o.put("lon", wrapper.getLongitude());
            o.put("lng", wrapper.getLongitude());
        }
        if (wrapper.getFloor() != null) {
            o.put("floor", wrapper.getFloor());
        }
        if (wrapper.getPlaceId() != null) {
            o.put("placeId", wrapper.getPlaceId());
        }
        if (wrapper.getPlaceListId() != null) {
            o.put("placeListId", wrapper.getPlaceListId());
        }
        if (wrapper.getVenueId() != null) {
            o.put("venueId", wrapper.getVenueId());
        }
        return o;
    }

    /**
     * The preview's centre is serialized with serializeLatLng, so a null default centre throws
     * NullPointerException.
     */
    public static JSONObject serializeVenuePreview(VenuePreview venuePreview) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "VenuePreview");
        o.put("_id", venuePreview.getId());
        o.put("title", venuePreview.getTitle());
        o.put("iconUrl", venuePreview.getIconUrl());
        o.put("defaultCenter", serializeLatLng(venuePreview.getDefaultCenter()));
        o.put("defaultZoom", venuePreview.getDefaultZoom());
        o.put("defaultBearing", venuePreview.getDefaultBearing());
        o.put("defaultFloor", venuePreview.getDefaultFloor());
        o.put("defaultPitch", venuePreview.getDefaultPitch());
        return o;
    }

    /**
     * Overload for a plain LatLng: it is tagged "LatLng", carries no floor and has no null check.
     * Java picks between this and the LatLngFloor overload at compile time from the argument's
     * static type.
     */
    public static JSONObject serializeLatLngFloor(LatLng latLng) throws JSONException {
        JSONObject coordJson = new JSONObject();
        coordJson.put("objectClass", "LatLng");
        coordJson.put("latitude", latLng.getLatitude());
        coordJson.put("longitude", latLng.getLongitude());
        return coordJson;
    }

    /**
     * Writes the coordinate with its floor and venue id; null floor or venue id values drop their
     * keys.
     */
    public static JSONObject serializeLatLngFloorInVenue(LatLngFloorInVenue latLngFloorInVenue) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "LatLngFloorInVenue");
        o.put("latitude", latLngFloorInVenue.getLatitude());
        o.put("longitude", latLngFloorInVenue.getLongitude());
        o.put("floor", latLngFloorInVenue.getFloor());
        o.put("venueId", latLngFloorInVenue.getVenueId());
        return o;
    }

    /**
     * Serializes a layer whose geometry string must parse as a JSON object and whose universes
     * list and bounds must be non-null. Minimum and maximum zoom are optional and only written
     * when set.
     */
    public static JSONObject serializeLayer(Layer layer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Layer");
        o.put("_id", layer.getId());
        o.put("venueId", layer.getVenueId());
        o.put("name", layer.getName());
        o.put("floor", layer.getFloor());
        o.put("type", layer.getType());
        o.put("tilesUrlTemplate", layer.getTilesUrlTemplate());
        // The value from getTilesUrl is stored under the key "tilesZipUrl", and the style sheet id
        // under "styleSheet" at the next step.
        o.put("tilesZipUrl", layer.getTilesUrl());
        o.put("tilesMaxZoom", layer.getTilesMaxZoom());
        o.put("featureCollection", layer.getFeatures());
        o.put("styleSheet", layer.getStyleSheetId());
        o.put("universes", serializeUniverses(layer.getUniverses()));
        o.put("order", layer.getOrder());
        o.put("geometry", new JSONObject(layer.getGeometryJson()));
        // The same bounds are written twice: as four scalar keys here and as a LatLngBounds object
        // under "bounds" afterwards. For bounds from latitude 48.80 to 48.90 and longitude 2.25 to
        // 2.42, "latitudeMin" is 48.80 and "longitudeMax" is 2.42.
        o.put("latitudeMin", layer.getBounds().getLatSouth());
        o.put("latitudeMax", layer.getBounds().getLatNorth());
        o.put("longitudeMin", layer.getBounds().getLonWest());
        o.put("longitudeMax", layer.getBounds().getLonEast());
        o.put("bounds", serializeLatLngBounds(layer.getBounds()));
        if (layer.getMinZoom() != null) {
            o.put("minZoom", layer.getMinZoom());
        }
        if (layer.getMaxZoom() != null) {
            o.put("maxZoom", layer.getMaxZoom());
        }
        return o;
    }

    /**
     * Translations are always serialized here, so a null list throws NullPointerException;
     * serializeFloor checks for null instead.
     */
    public static JSONObject serializeFloorDetails(FloorDetails floorDetails) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "FloorDetails");
        o.put("number", floorDetails.getNumber());
        o.put("name", floorDetails.getName());
        o.put("translations", serializeFloorTranslations(floorDetails.getTranslations()));
        return o;
    }

    /**
     * Each translation keeps its language with both the full and the short title.
     */
    public static JSONObject serializeFloorTranslation(FloorTranslation floorTranslation) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "FloorTranslation");
        o.put("language", floorTranslation.getLanguage());
        o.put("title", floorTranslation.getTitle());
        o.put("shortTitle", floorTranslation.getShortTitle());
        return o;
    }

    /**
     * Preserves order; an empty list gives an empty array.
     */
    public static JSONArray serializeFloorTranslations(List<FloorTranslation> floorTranslations) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (FloorTranslation floorTranslation : floorTranslations) {
            jsonArray.put(serializeFloorTranslation(floorTranslation));
        }
        return jsonArray;
    }

    /**
     * Optional parts (floor, geometry, marker, place type, venue, data, photos, opening hours,
     * events, issue types, external ids) are checked for null and left out when absent.
     * Translations and universes are serialized unconditionally and so must be non-null.
     */
    public static JSONObject serializePlaceDetailsRN(PlaceDetails pd) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PlaceDetails");
        o.put("_id", pd.getId());
        o.put("name", pd.getName());
        if (pd.getFloor() != null) {
            o.put("floor", Serializer.serializeFloorDetails(pd.getFloor()));
        }
        if (pd.getGeometry() != null) {
            o.put("geometry", new JSONObject(pd.getGeometryAsString()));
        }
        if (pd.getMarker() != null) {
            o.put("markerCoordinate", Serializer.serializeLatLngFloor(pd.getMarker()));
        }
        if (pd.getPlacetype() != null) {
            // Place type, venue and data arrive as generic maps and go through serializeMap, so
            // only nested maps inside them are converted, and null values inside them disappear.
            o.put("placeType", Serializer.serializeMap(pd.getPlacetype()));
        }
        if (pd.getVenue() != null) {
            o.put("venue", Serializer.serializeMap(pd.getVenue()));
        }
        if (pd.getData() != null) {
            o.put("data", Serializer.serializeMap(pd.getData()));
        }
        o.put("translations", Serializer.serializeTranslations(pd.getTranslations()));
        o.put("universes", Serializer.serializeUniverses(pd.getUniverses()));
        o.put("calendarEmail", pd.getCalendarEmail());

        if (pd.getPhotos() != null) {
            JSONArray photos = new JSONArray();
            for (String photo : pd.getPhotos()) {
                photos.put(photo);
            }
            o.put("photos", photos);
        }
        if (pd.getOpeningHours() != null) {
            JSONArray openingHours = new JSONArray();
            // Each opening-hours entry is a map converted on its own; an entry that is itself null
            // would be read by serializeMap and throw NullPointerException.
            for (Map<String, Object> openingHour : pd.getOpeningHours()) {
                openingHours.put(Serializer.serializeMap(openingHour));
            }
            o.put("openingHours", openingHours);
        }
        o.put("phone", pd.getPhone());
        o.put("website", pd.getWebsite());
        o.put("capacity", pd.getCapacity());
        o.put("timezone", pd.getTimezone());
        o.put("shareLink", pd.getShareLink());
        // Events are read once into a local, then written under "calendarEvents", a different key
        // from the getter name.
        List<Map<String, Object>> calendarEvents = pd.getEvents();
        if (calendarEvents != null) {
            JSONArray events = new JSONArray();
            for (Map<String, Object> event : calendarEvents) {
                events.put(Serializer.serializeMap(event));
            }
            o.put("calendarEvents", events);
        }
        List<IssueType> issueTypes = pd.getIssueTypes();
        if (issueTypes != null) {
            JSONArray issueTypesArray = new JSONArray();
            // Issue types reuse serializeIssueType, so each entry's translations list must be
            // non-null.
            for (IssueType issueType : issueTypes) {
                issueTypesArray.put(serializeIssueType(issueType));
            }
            o.put("issueTypes", issueTypesArray);
        }
        if (pd.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(pd.getExternalIds()));
        }
        return o;
    }

    /**
     * RN form of a place: style fields sit flat on the object, coordinates use the keys
     * "markerCoordinate" and "entranceCoordinate" via serializeLatLngFloor, and the icon URL,
     * base64 icon and cache are all written at the top level.
     */
    public static JSONObject serializePlaceRN(Place place) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Place");
        o.put("_id", place.getId());
        o.put("venueId", place.getVenueId());
        o.put("name", place.getName());
        o.put("alias", place.getAlias());
        o.put("iconUrl", place.getIconUrl());
        o.put("iconBase64", place.getIconBase64());
        JSONObject cache = new JSONObject();
        cache.put("30",  place.getIconBase64());
        o.put("cache", cache);
        // The value from getIcon is stored under the key "markerUrl".
        o.put("markerUrl", place.getIcon());
        o.put("fillColor", place.getFillColor());
        o.put("strokeColor", place.getStrokeColor());
        o.put("markerDisplay", place.getMarkerDisplay());
        o.put("strokeWidth", place.getStrokeWidth());
        o.put("fillOpacity", place.getFillOpacity());
        o.put("strokeOpacity", place.getStrokeOpacity());
        o.put("universes", Serializer.serializeUniverses(place.getUniverses()));
        o.put("translations", Serializer.serializeTranslations(place.getTranslations()));
        o.put("isSearchable", place.getSearchable());
        o.put("isVisible", place.getVisible());
        o.put("isClickable", place.getClickable());
        o.put("order", place.getOrder());
        o.put("floor", place.getFloor());
        if (place.getFloorDetails() != null) {
            o.put("floorDetails", Serializer.serializeFloorDetails(place.getFloorDetails()));
        }
        // serializeLatLngFloor has no null check, so both coordinates must be present or
        // NullPointerException is thrown.
        o.put("markerCoordinate", serializeLatLngFloor(place.getMarkerCoordinate()));
        o.put("entranceCoordinate", serializeLatLngFloor(place.getEntranceCoordinate()));
        // Geometry is optional for places and only parsed when a string exists; when present it
        // must be valid JSON object text.
        if (place.getGeometryAsString() != null) {
            o.put("geometry", new JSONObject(place.getGeometryAsString()));
        }
        o.put("data", place.getData());
        o.put("placeTypeId", place.getPlaceTypeId());
        o.put("minZoom", place.getMinZoom());
        o.put("maxZoom", place.getMaxZoom());
        if (place.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(place.getExternalIds()));
        }
        return o;
    }

    /**
     * Plain form of a place: style fields are grouped in a nested "style" object, coordinates are
     * written under "marker" and "entrance", and this is the shape serializePellatroObject and
     * search responses use.
     */
    public static JSONObject serializePlace(Place place) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Place");
        o.put("_id", place.getId());
        o.put("venueId", place.getVenueId());
        o.put("name", place.getName());
        o.put("alias", place.getAlias());
        JSONObject cache = new JSONObject();
        cache.put("30",  place.getIconBase64());
        o.put("cache", cache);
        // Null style values drop their keys inside "style", so a place with only a fill colour
        // gets a style object holding just "fillColor".
        JSONObject style = new JSONObject();
        style.put("markerUrl", place.getIcon());
        style.put("fillColor", place.getFillColor());
        style.put("strokeColor", place.getStrokeColor());
        style.put("markerDisplay", place.getMarkerDisplay());
        style.put("strokeWidth", place.getStrokeWidth());
        style.put("fillOpacity", place.getFillOpacity());
        style.put("strokeOpacity", place.getStrokeOpacity());
        o.put("style", style);
        o.put("universes", Serializer.serializeUniverses(place.getUniverses()));
        o.put("translations", Serializer.serializeTranslations(place.getTranslations()));
        o.put("isSearchable", place.getSearchable());
        o.put("isVisible", place.getVisible());
        o.put("isClickable", place.getClickable());
        o.put("order", place.getOrder());
        o.put("floor", place.getFloor());
        if (place.getFloorDetails() != null) {
            o.put("floorDetails", Serializer.serializeFloorDetails(place.getFloorDetails()));
        }
        // Coordinates go through a serialize overload, and a coordinate that serializes to null
        // removes its key instead of failing.
        o.put("marker", Serializer.serialize(place.getMarkerCoordinate()));
        o.put("entrance", Serializer.serialize((place.getEntranceCoordinate())));
        if (place.getGeometryAsString() != null) {
            o.put("geometry", new JSONObject(place.getGeometryAsString()));
        }
        o.put("data", place.getData());
        o.put("minZoom", place.getMinZoom());
        o.put("maxZoom", place.getMaxZoom());
        o.put("placeTypeId", place.getPlaceTypeId());
        o.put("iconUrl", place.getIconUrl());
        if (place.getExternalIds() != null) {
            o.put("externalIds", Serializer.serializeStringList(place.getExternalIds()));
        }
        return o;
    }
    
    /**
     * A null list yields an empty array, never null, so callers always get an array to put.
     */
    public static JSONArray serializeStringList(List<String> list) throws JSONException {
        JSONArray o = new JSONArray();
        if(list != null) {
            for (String item : list) {
                o.put(item);
            }
        }
        return o;
    }

    /**
     * Universes are optional and left out when null, while translations and place ids are iterated
     * without checks and must be non-null. The icon URL is written under both "icon" and
     * "iconUrl".
     */
    public static JSONObject serializePlaceList(Placelist placeList) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Placelist");
        o.put("_id", placeList.getId());
        o.put("venueId", placeList.getVenueId());
        o.put("name", placeList.getName());
        o.put("alias", placeList.getAlias());
        o.put("translations", serializeTranslations(placeList.getTranslations()));
        if (placeList.getUniverses() != null) {
            o.put("universes", serializeUniverses(placeList.getUniverses()));
        }
        JSONArray placeIds = new JSONArray();
        // Place ids are copied in order, duplicates included.
        for (String id : placeList.getPlaceIds()) {
            placeIds.put(id);
        }
        o.put("placeIds", placeIds);
        o.put("icon", placeList.getIconUrl());
        o.put("iconUrl", placeList.getIconUrl());
        o.put("isSearchable", placeList.isSearchable());
        o.put("data", placeList.getData());
        return o;
    }

    /**
     * The id, reporter email and issue type id are only written when set, so a new issue that has
     * not been saved can still be serialized.
     */
    public static JSONObject serializeIssue(Issue issue) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Issue");
        if (issue.getId() != null) {
            o.put("_id", issue.getId());
        }
        o.put("venueId", issue.getVenueId());
        o.put("placeId", issue.getPlaceId());
        o.put("owner", issue.getOwner());
        if (issue.getReporerEmail() != null) {
            o.put("reporterEmail", issue.getReporerEmail());
        }
        // Status 1 maps to "open" and 0 to "closed"; any other value leaves "status" out entirely.
        switch (issue.getStatus()) {
            case 1:
                o.put("status", "open");
                break;
            case 0:
                o.put("status", "closed");
                break;
        }
        // Priority 0, 1 and 2 map to "low", "medium" and "high"; any other value leaves "priority"
        // out.
        switch (issue.getPriority()) {
            case 0:
                o.put("priority", "low");
                break;
            case 1:
                o.put("priority", "medium");
                break;
            case 2:
                o.put("priority", "high");
                break;
        }
        o.put("summary", issue.getSummary());
        o.put("description", issue.getDescription());
        if (issue.getIssueTypeId() != null) {
            o.put("issueTypeId", issue.getIssueTypeId());
        }
        return o;
    }

    /**
     * The icon name and title are copied to the top level and also kept inside the full
     * "markerOptions" object; the marker options must be non-null because their getters are called
     * directly.
     */
    public static JSONObject serializeMarker(Marker marker) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Marker");
        o.put("uuid", marker.getUuid());
        MarkerOptions markerOptions = marker.getMarkerOptions();
        o.put("markerIconName", markerOptions.getIconName());
        o.put("title", markerOptions.getTitle());
        o.put("latLngFloor", serializeLatLngFloor(marker.getLatLngFloor()));
        o.put("markerOptions", serialize(markerOptions));
        return o;
    }

    /**
     * Order is preserved; a null list throws NullPointerException, which is why serializePlaceList
     * guards its call.
     */
    public static JSONArray serializeUniverses(List<Universe> universes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Universe universe : universes) {
            array.put(serializeUniverse(universe));
        }
        return array;
    }

    /**
     * Only the id and name of a universe are written.
     */
    public static JSONObject serializeUniverse(Universe universe) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Universe");
        o.put("_id", universe.getId());
        o.put("name", universe.getName());
        return o;
    }

    /**
     * Dispatches on the runtime class to the plain place, venue or place list serializer, checking
     * them in that order. Any other object, and null (for which instanceof is false), yields an
     * empty JSONObject with no tag.
     */
    public static JSONObject serializePellatroObject(PellatroObject pellatroObject) throws JSONException {
        if(pellatroObject instanceof Place) {
            return Serializer.serializePlace((Place) pellatroObject);
        }
        else if(pellatroObject instanceof Venue) {
            return Serializer.serializeVenue((Venue) pellatroObject);
        }
        else if(pellatroObject instanceof Placelist) {
            return Serializer.serializePlaceList((Placelist) pellatroObject);
        }
        else return new JSONObject();
    }

    public static JSONObject serializePellatroIcon(PellatroIcon pellatroIcon) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "PellatroIcon");
        o.put("iconKey", pellatroIcon.getIconKey());
        o.put("iconBase64", pellatroIcon.getIconBase64());
        return o;
    }

    /**
     * Each search hit is dispatched through serializePellatroObject, so unsupported or null
     * entries become empty objects and the array keeps the input's length.
     */
    public static JSONArray serializeSearchResponse(List<PellatroObject> pellatroObjects) throws JSONException {
        JSONArray array = new JSONArray();
        for (PellatroObject pellatroObject : pellatroObjects) {
            array.put(Serializer.serializePellatroObject(pellatroObject));
        }
        return array;
    }

    /**
     * The query, venue, organization and universe values are written as given and dropped when
     * null; the venue id list is copied only when present.
     */
    public static JSONObject serializeSearchParams(SearchParams searchParams) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "SearchParams");
        o.put("query", searchParams.getQuery());
        o.put("venueId", searchParams.getVenueId());
        if (searchParams.getVenueIds() != null) {
            JSONArray venueIdsArray = new JSONArray();
            List<String> venueIds = searchParams.getVenueIds();
            for (int i = 0; i < venueIds.size(); i++) {
                venueIdsArray.put(venueIds.get(i));
            }
            o.put("venueIds", venueIdsArray);
        }
        o.put("organizationId", searchParams.getOrganizationId());
        o.put("universeId", searchParams.getUniverseId());
        String[] objectClasses = searchParams.getObjectClass();
        if (objectClasses != null) {
            // The object class filter array is wrapped into a JSONArray and stored under the
            // plural key "objectClasses".
            o.put("objectClasses", new JSONArray(objectClasses));
        }
        return o;
    }

    /**
     * Flat RN form of a distance entry: the location fields sit next to distance and travel time
     * with no nested "to" object.
     */
    public static JSONObject serializeDirectionPointWrapperAndDistanceRN(DirectionPointWrapperAndDistance wrapperAndDistance) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DirectionPointWrapperAndDistance");
        o.put("latitude", wrapperAndDistance.getLatitude());
        o.put("longitude", wrapperAndDistance.getLongitude());
        o.put("floor", wrapperAndDistance.getFloor());
        o.put("placeId", wrapperAndDistance.getPlaceId());
        o.put("venueId", wrapperAndDistance.getVenueId());
        o.put("placeListId", wrapperAndDistance.getPlaceListId());
        o.put("distance", wrapperAndDistance.getDistance());
        o.put("traveltime", wrapperAndDistance.getTraveltime());
        return o;
    }

    public static JSONObject serializeDistanceReponseRN(DistanceResponse distanceResponse) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "DistanceResponse");
        // The origin uses the null-returning wrapper serializer, so a missing origin drops "from";
        // the distances list must be non-null.
        o.put("from", serializeDirectionPointWrapper(distanceResponse.getFrom()));
        JSONArray distances = new JSONArray();
        for (DirectionPointWrapperAndDistance distance : distanceResponse.getDistances()) {
           distances.put(serializeDirectionPointWrapperAndDistanceRN(distance));
        }
        o.put("distances", distances);
        return o;
    }

    /**
     * RN form of a direction: routes go under "routes" through serializeRouteRN, bounds are a
     * LatLngBounds object and the mode is included in full when set.
     */
    public static JSONObject serializeDirectionRN(Direction direction) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Direction");
        o.put("from", serializeDirectionPointWrapper(direction.getFrom()));
        o.put("to", serializeDirectionPointWrapper(direction.getTo()));
        o.put("distance", direction.getDistance());
        o.put("traveltime", direction.getTraveltime());
        if (direction.getMode() != null) {
            o.put("mode", serializeDirectionMode(direction.getMode()));
        }

        JSONArray routes = new JSONArray();
        for (Route route : direction.getRoutes()) {
            routes.put(serializeRouteRN(route));
        }
        o.put("routes", routes);

        // serializeLatLngBounds has no null check, so the direction must have bounds.
        o.put("bounds", serializeLatLngBounds(direction.getBounds()));

        o.put("waypoints", serialize(direction.getWaypoints()));

        JSONArray subdirections = new JSONArray();
        // Recurses through subdirections in RN form; each level needs non-null routes and
        // subdirections lists, and the recursion stops at directions with no subdirections.
        for (Direction subdirection : direction.getSubdirections()) {
            subdirections.put(serializeDirectionRN(subdirection));
        }
        o.put("subdirections", subdirections);

        return o;
    }

    /**
     * RN form of a route: bounds as a LatLngBounds object, "traveltime" included and no floor
     * details. Its path points are LatLng objects instead of pairs.
     */
    public static JSONObject serializeRouteRN(Route route) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectClass", "Route");
        o.put("floor", route.getFloor());
        o.put("fromFloor", route.getFromFloor());
        o.put("toFloor", route.getToFloor());
        o.put("traveltime", route.getTraveltime());
        o.put("isStart", route.getStart());
        o.put("isEnd", route.getEnd());
        o.put("distance", route.getDistance());
        o.put("timeToEnd", route.getTimeToEnd());
        o.put("bounds", serializeLatLngBounds(route.getBounds()));
        o.put("connectorTypeTo", route.getConnectorTypeTo());
        o.put("connectorTypeFrom", route.getConnectorTypeFrom());

        JSONArray path = new JSONArray();
        // Each point becomes a tagged LatLng object, so (48.85, 2.35) becomes
        // {"objectClass":"LatLng","latitude":48.85,"longitude":2.35}. A null path or point throws
        // NullPointerException.
        for (LatLng latLng : route.getPath()) {
            path.put(serializeLatLng(latLng));
        }
        o.put("path", path);
        return o;
    }

}
