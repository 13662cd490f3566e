/*
 * Turns JSON objects into the SDK's map-side values: bitmaps, click events, direction, line,
 * marker and map options, configuration, locations, navigation info and place or venue previews.
 * Each method is static and keeps no state, and most of them set a builder field only when its key
 * is present, so a missing key keeps the builder's default. Nested values go through sibling
 * parsers: direction options use the marker and line option parsers, click events use the preview
 * parsers, and navigation info uses the indoor location parser. LatLngFloor values and string
 * lists are handed to the api package's Parser.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    public static final String TAG = "io.pellatro.mapwizesdk.map.Parser";

    /**
     * Expects a data-URI style string and decodes only the part after "base64,". For
     * "data:image/png;base64,iVBOR…" the marker starts at index 15, so decoding begins at 15 + 7 =
     * 22. BitmapFactory returns null when the bytes are not a decodable image, and a missing
     * "iconBase64" key also gives null, so callers must handle null.
     */
    public static Bitmap parseBitmap(JSONObject json) {
        if (json.has("iconBase64")) {
            String iconBase64 = json.optString("iconBase64");
            int dataIndex = iconBase64.indexOf("base64,") + 7;
            iconBase64 = iconBase64.substring(dataIndex);
            byte[] decodedString = Base64.decode(iconBase64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } else {
            Log.e(TAG, "Can't find the bitmap property on the json object");
            return null;
        }
    }

    /**
     * The latLngFloor is always set from the "latLngFloor" object. The eventType string picks the
     * numeric type, and for place and venue clicks it also attaches the preview, but only when
     * that preview object is present.
     */
    public static ClickEvent parseClickEvent(JSONObject json, PellatroApi api) throws JSONException {
        ClickEvent.ClickEventBuilder builder = new ClickEvent.ClickEventBuilder();
        builder.latLngFloor(io.pellatro.mapwizesdk.api.Parser.parseLatLngFloor(json.optJSONObject("latLngFloor")));

        // Event types: 0 = map click, 1 = place click, 2 = venue click
        String eventType = json.optString("eventType");
        switch (eventType) {
            case "map_click":
                builder.eventType(0);
                break;
            case "place_click":
                builder.eventType(1);
                JSONObject placePreview = json.optJSONObject("placePreview");
                if (placePreview != null)
                    builder.placePreview(Parser.parsePlacePreview(placePreview, api));
                break;
            case "venue_click":
                builder.eventType(2);
                JSONObject venuePreview = json.optJSONObject("venuePreview");
                if (venuePreview != null)
                    builder.venuePreview(Parser.parseVenuePreview(venuePreview, api));
                break;
            // An unknown or missing eventType only logs, so the event is still built without an
            // event type or preview.
            default:
                Log.e(TAG, "can't find click object");
        }
        return builder.build();
    }

    /**
     * Each option is applied only when its key exists, so a partial JSON object overrides just
     * those fields and leaves the builder defaults for the rest.
     */
    public static DirectionOptions parseDirectionOptions(JSONObject json) throws JSONException {
        DirectionOptions.Builder builder = new DirectionOptions.Builder();

        if (json.has("startMarkerIconName")) {
            builder.startMarkerIcon(json.optString("startMarkerIconName"));
        }

        if (json.has("endMarkerIconName")) {
            builder.endMarkerIcon(json.optString("endMarkerIconName"));
        }

        if (json.has("displayStartMarker")) {
            builder.displayStartMarker(json.optBoolean("displayStartMarker"));
        }

        if (json.has("displayEndMarker")) {
            builder.displayEndMarker(json.optBoolean("displayEndMarker"));
        }

        if (json.has("centerOnStart")) {
            builder.centerOnStart(json.optBoolean("centerOnStart"));
        }

        if (json.has("displayStartingFloor")) {
            builder.displayStartingFloor(json.optBoolean("displayStartingFloor"));
        }

        // The isNull check is needed because has() is true for an explicit JSON null, and
        // optJSONObject would then return null, which the nested parser would call has() on.
        if (json.has("startMarkerOptions") && !json.isNull("startMarkerOptions")) {
            builder.startMarkerOptions(parseMarkerOptions(json.optJSONObject("startMarkerOptions")));
        }

        if (json.has("endMarkerOptions") && !json.isNull("endMarkerOptions")) {
            builder.endMarkerOptions(parseMarkerOptions(json.optJSONObject("endMarkerOptions")));
        }

        if (json.has("backgroundLineOptions") && !json.isNull("backgroundLineOptions")) {
            builder.backgroundLineOptions(parseLineOptions(json.optJSONObject("backgroundLineOptions")));
        }

        if (json.has("foregroundLineOptions") && !json.isNull("foregroundLineOptions")) {
            builder.foregroundLineOptions(parseLineOptions(json.optJSONObject("foregroundLineOptions")));
        }

        if (json.has("progressLineOptions") && !json.isNull("progressLineOptions")) {
            builder.progressLineOptions(parseLineOptions(json.optJSONObject("progressLineOptions")));
        }

        return builder.build();
    }


    /**
     * A missing key and an unrecognised mode string both fall back to NONE, but only the missing
     * key is logged.
     */
    public static FollowUserMode parseFollowUserMode(JSONObject json) {
        if (json.has("followUserMode")) {
            String mode = json.optString("followUserMode");
            switch(mode) {
                case "none":
                    return FollowUserMode.NONE;
                case "follow_user":
                    return FollowUserMode.FOLLOW_USER;
                case "follow_user_and_heading":
                    return FollowUserMode.FOLLOW_USER_AND_HEADING;
                default:
                    return FollowUserMode.NONE;
            }
        } else {
            Log.e(TAG, "Can't find the followUserMode property on the json object");
            return FollowUserMode.NONE;
        }
    }

    /**
     * Missing numeric keys become NaN (latitude, longitude, accuracy) or 0 (time), because opt*
     * returns those defaults instead of throwing. A missing provider gives an empty provider name.
     */
    public static IndoorLocation parseIndoorLocation(JSONObject json) {
        Location location = new Location(json.optString("provider"));
        location.setLatitude(json.optDouble("latitude"));
        location.setLongitude(json.optDouble("longitude"));
        location.setTime(json.optLong("time"));
        location.setAccuracy(Float.valueOf(Double.valueOf(json.optDouble("accuracy")).floatValue()));

        Double floor;
        // isNull is true both for an absent key and for a JSON null, so either case gives a null
        // floor rather than NaN.
        if(!json.isNull("floor"))
            floor = json.optDouble("floor");
        else
            floor = null;

        return new IndoorLocation(location, floor);
    }

    /**
     * Missing coordinates come through as NaN instead of raising an error.
     */
    public static LatLng parseLatLng(JSONObject json) {
        double lat = json.optDouble("latitude");
        double lng = json.optDouble("longitude");
        return new LatLng(lat, lng);
    }


    /**
     * Numeric line settings are read as doubles and narrowed to float. Each setting is applied
     * only when its key is present.
     */
    public static LineOptions parseLineOptions(JSONObject json) throws JSONException {
        LineOptions.Builder builder = new LineOptions.Builder();

        if (json.has("lineWidth")) {
            builder.lineWidth(Double.valueOf(json.optDouble("lineWidth")).floatValue());
        }

        if (json.has("lineColor")) {
            builder.lineColor(json.optString("lineColor"));
        }

        if (json.has("lineBlur")) {
            builder.lineBlur(Double.valueOf(json.optDouble("lineBlur")).floatValue());
        }

        if (json.has("lineOpacity")) {
            builder.lineOpacity(Double.valueOf(json.optDouble("lineOpacity")).floatValue());
        }

        if (json.has("lineMiterLimit")) {
            builder.lineMiterLimit(Double.valueOf(json.optDouble("lineMiterLimit")).floatValue());
        }

        if (json.has("lineRoundLimit")) {
            builder.lineRoundLimit(Double.valueOf(json.optDouble("lineRoundLimit")).floatValue());
        }

        if (json.has("lineJoin")) {
            builder.lineJoin(json.optString("lineJoin"));
        }

        if (json.has("lineCap")) {
            builder.lineCap(json.optString("lineCap"));
        }

        // optJSONArray returns null when the value is not an array, and the inner check then skips
        // it without error. Non-numeric elements become NaN, so [4, "x"] gives {4.0f, NaN}.
        if (json.has("lineDashPattern") && !json.isNull("lineDashPattern")) {
            JSONArray jsonArray = json.optJSONArray("lineDashPattern");
            if (jsonArray != null) {
                Float[] array = new Float[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    array[i] = Double.valueOf(jsonArray.optDouble(i)).floatValue();
                }
                builder.lineDashPattern(array);
            }
        }

        return builder.build();
    }

    public static MapOptions parseMapOptions(JSONObject json) {
        MapOptions.Builder builder = new MapOptions.Builder();

        // The floor is passed through as a double, so a present but non-numeric value reaches the
        // builder as NaN.
        if (json.has("floor")) {
            builder.floor(json.optDouble("floor"));
        }

        if (json.has("language")) {
            builder.language(json.optString("language"));
        }

        if (json.has("universeId")) {
            builder.universe(json.optString("universeId"));
        }

        if (json.has("centerOnVenueId")) {
            builder.centerOnVenue(json.optString("centerOnVenueId"));
        }

        if (json.has("centerOnPlaceId")) {
            builder.centerOnPlace(json.optString("centerOnPlaceId"));
        }

        // Checking optJSONArray for null means a present key that is not an array is ignored.
        // Elements are taken with optString, so a number such as 12 becomes "12".
        if (json.has("restrictContentToVenueIds") && json.optJSONArray("restrictContentToVenueIds") != null) {
            JSONArray jsonArray = json.optJSONArray("restrictContentToVenueIds");
            List<String> ids = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.optString(i));
            }
            builder.restrictContentToVenueIds(ids);
        }

        if (json.has("restrictContentToOrganizationId")) {
            builder.restrictContentToOrganization(json.optString("restrictContentToOrganizationId"));
        }

        if (json.has("logoClickable")) {
            builder.logoClickable(json.optBoolean("logoClickable"));
        }

        if (json.has("mainColor")) {
            // A null fallback is passed here instead of the empty string used elsewhere.
            builder.mainColor(json.optString("mainColor", null));
        }

        return builder.build();
    }


    /**
     * The apiKey is read even when absent, so the builder can receive an empty key.
     */
    public static PellatroConfiguration parsePellatroConfiguration(JSONObject json, Context context) {
        String apiKey = json.optString("apiKey");
        PellatroConfiguration.Builder builder = new PellatroConfiguration.Builder(context, apiKey);

        // An explicit serverUrl takes precedence. The scheme and host form is used only when there
        // is no serverUrl and both parts are present.
        if (json.has("serverUrl")) {
            builder.serverUrl(json.optString("serverUrl"));
        } else if (json.has("serverScheme") && json.has("serverHost")) {
            builder.serverUrl(json.optString("serverScheme"), json.optString("serverHost"));
        }

        if (json.has("styleUrl")) {
            builder.styleUrl(json.optString("styleUrl"));
        }

        // optInt gives 0 for a present but non-numeric value, and that 0 still reaches the
        // builder.
        if (json.has("cacheSize")) {
            builder.cacheSize(json.optInt("cacheSize"));
        }

        if (json.has("refreshInterval")) {
            builder.refreshInterval(json.optInt("refreshInterval"));
        }

        if (json.has("telemetryEnabled")) {
            builder.telemetryEnable(json.optBoolean("telemetryEnabled"));
        }

        return builder.build();
    }

    /**
     * Wraps the result of parseIndoorLocation, so it keeps the same NaN and null-floor defaults.
     */
    public static PellatroIndoorLocation parsePellatroIndoorLocation(JSONObject json) {
        IndoorLocation indoorLocation = parseIndoorLocation(json);
        return new PellatroIndoorLocation(indoorLocation);
    }

    /**
     * Returns null when no latLngFloor results, so callers must check the result.
     */
    public static Marker parseMarker(JSONObject json, PellatroApi api) throws JSONException {
        String uuid = null;
        LatLngFloor latLngFloor = null;

        if (json.has("uuid")) {
            uuid = json.optString("uuid");
        }
        if (json.has("latLngFloor")) {
            latLngFloor = io.pellatro.mapwizesdk.api.Parser.parseLatLngFloor(json.optJSONObject("latLngFloor"));
        }
        if (latLngFloor != null) {
            // A non-null "markerOptions" object takes precedence. Without it, only the top-level
            // title and markerIconName are used, and each becomes an empty string when absent.
            if (json.has("markerOptions") && !json.isNull("markerOptions")) {
                // getJSONObject throws JSONException if the value is not an object, and that
                // exception reaches the caller.
                MarkerOptions options = parseMarkerOptions(json.getJSONObject("markerOptions"));
                return new Marker(uuid, latLngFloor, options);
            } else {
                String title = json.optString("title");
                String iconName = json.optString("markerIconName");
                return new Marker(uuid, latLngFloor, new MarkerOptions.Builder().title(title).iconName(iconName).build());
            }
        }
        return null;
    }

    public static MarkerOptions parseMarkerOptions(JSONObject json) throws JSONException {
        MarkerOptions.Builder builder = new MarkerOptions.Builder();
        if (json.has("iconName")) {
            builder.iconName(json.optString("iconName"));
        }

        if (json.has("title")) {
            builder.title(json.optString("title"));
        }

        if (json.has("iconScale")) {
            builder.iconScale(Double.valueOf(json.optDouble("iconScale")).floatValue());
        }

        if (json.has("titleColor")) {
            builder.titleColor(json.optString("titleColor"));
        }

        if (json.has("titleAnchor")) {
            builder.titleAnchor(json.optString("titleAnchor"));
        }

        if (json.has("iconAnchor")) {
            builder.iconAnchor(json.optString("iconAnchor"));
        }

        // Unlike lineDashPattern, this uses getJSONArray, so a non-array titleOffset throws
        // JSONException instead of being skipped.
        if (json.has("titleOffset") && !json.isNull("titleOffset")) {
            JSONArray jsonArray = json.getJSONArray("titleOffset");
            if (jsonArray != null) {
                Float[] array = new Float[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    array[i] = Double.valueOf(jsonArray.optDouble(i)).floatValue();
                }
                builder.titleOffset(array);
            }
        }


        if (json.has("titleFontSize")) {
            builder.titleFontSize(Double.valueOf(json.optDouble("titleFontSize")).floatValue());
        }

        return builder.build();

    }

    /**
     * The three numbers are boxed from optDouble, so they are never null and are NaN when absent.
     * The reported and constrained locations are parsed only when their objects exist and stay
     * null otherwise.
     */
    public static NavigationInfo parseNavigationInfo(JSONObject json) {
        Double distance = json.optDouble("distance");
        Double duration = json.optDouble("duration");
        Double locationDelta = json.optDouble("locationDelta");

        IndoorLocation reportedLocation = null;
        JSONObject reportedLocationJSONObject = json.optJSONObject("reportedLocation");
        if(reportedLocationJSONObject != null) {
            reportedLocation = parseIndoorLocation(reportedLocationJSONObject);
        }

        IndoorLocation constrainedLocation = null;
        JSONObject constrainedLocationJSONObject = json.optJSONObject("constrainedLocation");
        if(constrainedLocationJSONObject != null) {
            constrainedLocation = parseIndoorLocation(constrainedLocationJSONObject);
        }

        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.setDistance(distance);
        navigationInfo.setDuration(duration);
        navigationInfo.setLocationDelta(locationDelta);
        navigationInfo.setReportedLocation(reportedLocation);
        navigationInfo.setConstrainedLocation(constrainedLocation);
        return navigationInfo;
    }

    /**
     * String fields default to empty, and defaultZoom defaults to NaN. externalIds stays null
     * unless the key exists, which lets callers tell an absent list from an empty one.
     */
    public static PlacePreview parsePlacePreview(JSONObject json, PellatroApi api) {
        String id = json.optString("_id");
        String title = json.optString("title");
        String subtitle = json.optString("subtitle");
        String iconUrl = json.optString("iconUrl");
        LatLngFloor defaultCenter = io.pellatro.mapwizesdk.api.Parser.parseLatLngFloor(json.optJSONObject("defaultCenter"));
        Double defaultZoom = json.optDouble("defaultZoom");
        List<String> externalsIds = null;
        if(json.has("externalIds")) {
            externalsIds = io.pellatro.mapwizesdk.api.Parser.parseStringList(json.optJSONArray("externalIds"));
        }

        return new PlacePreview(id, title, subtitle, iconUrl, defaultCenter, defaultZoom, api, externalsIds);
    }

    /**
     * Numeric fields are NaN when missing. Unlike the place preview, the center is a plain LatLng
     * with no floor, and the floor is kept as a separate number.
     */
    public static VenuePreview parseVenuePreview(JSONObject json, PellatroApi api) {
        String id = json.optString("_id");
        String title = json.optString("title");
        String iconUrl = json.optString("iconUrl");
        LatLng defaultCenter = parseLatLng(json.optJSONObject("defaultCenter"));
        Double defaultZoom = json.optDouble("defaultZoom");
        Double defaultBearing = json.optDouble("defaultBearing");
        Double defaultFloor = json.optDouble("defaultFloor");
        Double defaultPitch = json.optDouble("defaultPitch");

        return new VenuePreview(id, title, iconUrl, defaultCenter, defaultZoom, defaultBearing, defaultFloor, defaultPitch, api);
    }

}
