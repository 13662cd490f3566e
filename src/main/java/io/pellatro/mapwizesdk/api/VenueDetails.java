/*
 * Holds a venue's descriptive data and map display defaults, and implements Parcelable so it can
 * be passed between Android components. Some values are kept in flattened form. Supported
 * languages and the marker coordinate are joined with ",,,," and split back by their getters. The
 * geometry is stored as a string, then parsed and cached on first use. The icon Bitmap is decoded
 * once in the constructor from a base64 data string. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueDetails implements PellatroObject, Parcelable {

    private String id;
    private String name;
    private String alias;
    private String defaultLanguage;
    /**
     * Languages joined with ",,,,", e.g. "en,,,,fr"; getSupportedLanguages splits them back.
     */
    private String supportedLanguages;
    private String iconUrl;
    private String iconBase64;
    private Bitmap icon;
    /**
     * Stored as "latitude,,,,longitude,,,,floor", with the text "null" when the floor is absent.
     */
    private String markerCoordinateText;
    private LatLng defaultCenter;
    private Double defaultZoom;
    private Double defaultBearing;
    private Double defaultPitch;
    private Double defaultFloor;
    private String geometryAsString;
    /**
     * Parsed form of geometryAsString, filled lazily by getGeometry.
     */
    private Geometry geometry = null;

    private JSONObject data;
    private List<Translation> translations;
    private List<Universe> universes;
    private JSONObject indoorLocationProviders;
    private List<String> externalIds;

    VenueDetails(String id,
                 String name,
                 String alias,
                 String defaultLanguage,
                 List<String> supportedLanguages,
                 String iconUrl,
                 String iconBase64,
                 LatLngFloor markerCoordinate,
                 LatLng defaultCenter,
                 Double defaultZoom,
                 String geometryAsString,
                 List<Universe> universes,
                 List<Translation> translations,
                 JSONObject data,
                 JSONObject indoorLocationProviders,
                 Double defaultFloor,
                 Double defaultBearing,
                 Double defaultPitch,
                 List<String> externalIds) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.defaultLanguage = defaultLanguage;
        // Lists and coordinates are stored as ",,,,"-separated strings
        this.supportedLanguages = TextUtils.join(",,,,", supportedLanguages);
        this.iconUrl = iconUrl;
        this.iconBase64 = iconBase64;
        if (iconBase64 != null) {
            // Only the text after the first "base64," marker is decoded, so a data URI prefix such
            // as "data:image/png;base64," is dropped before Base64 decoding.
            byte[] decodedString = Base64.decode(iconBase64.substring(iconBase64.indexOf("base64,")+7), Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a decodable image, so icon can
            // still be null even when iconBase64 is set.
            this.icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        if (markerCoordinate != null) {
            // A null floor is concatenated as the text "null", which getMarkerCoordinate turns
            // back into a null floor.
            this.markerCoordinateText = markerCoordinate.getLatitude() +",,,,"+markerCoordinate.getLongitude() +",,,,"+markerCoordinate.getFloor();
        }
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.geometryAsString = geometryAsString;
        this.translations = translations;
        this.universes = universes;
        this.data = data;
        this.indoorLocationProviders = indoorLocationProviders;
        this.defaultBearing = defaultBearing;
        this.defaultFloor = defaultFloor;
        this.defaultPitch = defaultPitch;
        this.externalIds = externalIds;

    }

    public LatLng getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultFloor() { return defaultFloor; }

    public String getGeometryAsString() {
        return geometryAsString;
    }

    public Double getDefaultPitch() { return defaultPitch; }

    public Bitmap getIcon() {
        return icon;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Double getDefaultBearing() { return defaultBearing; }

    public JSONObject getIndoorLocationProviders() { return indoorLocationProviders; }

    public List<Universe> getUniverses() {
        return universes;
    }

    /**
     * Returns the first universe and throws IndexOutOfBoundsException if the list is empty.
     */
    public Universe getDefaultUniverse() {
        return universes.get(0);
    }

    public List<String> getExternalIds() { return externalIds; }

    public void setUniverses(List<Universe> universes) {
        this.universes = universes;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getSupportedLanguages() {
        // An empty joined string splits into one empty element, not an empty array; the returned
        // list is fixed-size, so adding to it throws.
        String[] languages = supportedLanguages.split(",,,,");
        return Arrays.asList(languages);
    }

    public Geometry getGeometry() {
        // A cached geometry is returned without reparsing.
        if (geometry != null) {
            return geometry;
        }
        try {
            geometry = Parser.parseGeometry(geometryAsString);
            return geometry;
        } catch (JSONException e) {
            // After a parse failure geometry stays null, so the next call tries to parse again.
            return null;
        }

    }

    @Override
    public String toJSONString() {
        try {
            // Returns null if serialization throws, after printing the stack trace.
            JSONObject json = Serializer.serializeVenueDetails(this);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public LatLngFloor getMarkerCoordinate() {
        if (markerCoordinateText == null) {
            return null;
        }
        // For example "48.8,,,,2.3,,,,null" gives latitude 48.8, longitude 2.3 and a null floor.
        String[] stringArr = markerCoordinateText.split(",,,,");
        Double floor = null;
        if (!stringArr[2].equals("null")) {
            floor = Double.parseDouble(stringArr[2]);
        }
        return new LatLngFloor(Double.parseDouble(stringArr[0]), Double.parseDouble(stringArr[1]), floor);
    }

    public List<LatLngFloor> getPolygon() {
        // The geometry must be a Polygon; otherwise the cast throws. Only the first ring, the
        // outer boundary in GeoJSON, is converted, and each vertex gets a null floor.
        Polygon polygon = (Polygon) getGeometry();
        List<Point> vertices = polygon.coordinates().get(0);
        List<LatLngFloor> result = new ArrayList<>();
        for (Point vertex: vertices) {
            result.add(new LatLngFloor(vertex.latitude(), vertex.longitude(), null));
        }
        return result;
    }

    public LatLngBounds getBounds() {
        Geometry geometry = getGeometry();
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            // The same point is included twice so the builder has two points, giving zero-size
            // bounds around it.
            return new LatLngBounds.Builder().include(new LatLng(point.latitude(), point.longitude())).include(new LatLng(point.latitude(), point.longitude())).build();
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // Every ring, including any holes, contributes to the bounds.
            for (List<Point> vertices: polygon.coordinates()) {
                for (Point vertex: vertices) {
                    boundsBuilder.include(new LatLng(vertex.latitude(), vertex.longitude()));
                }
            }
            return boundsBuilder.build();

        }
        // Any other geometry type, or a geometry that failed to parse, yields null.
        return null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    @Override
    public Translation getTranslation(String lang) {
        for (Translation translation: translations) {
            // The language must match exactly; when none does, the first translation is returned,
            // and an empty list throws.
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.defaultLanguage);
        dest.writeString(this.supportedLanguages);
        dest.writeString(this.iconUrl);

        dest.writeString(this.iconBase64);
        dest.writeParcelable(this.icon, flags);

        dest.writeString(this.markerCoordinateText);
        dest.writeParcelable(this.defaultCenter, flags);
        // defaultZoom is written as a presence byte followed by a double. The other Double fields
        // use writeValue, which records null itself, so the reader must mirror each form.
        if (this.defaultZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.defaultZoom);
        }
        dest.writeString(this.geometryAsString);

        dest.writeTypedList(this.translations);
        dest.writeTypedList(this.universes);
        dest.writeValue(this.defaultBearing);
        dest.writeValue(this.defaultFloor);
        dest.writeValue(this.defaultPitch);
        dest.writeStringList(this.externalIds);

    }

    protected VenueDetails(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.defaultLanguage = in.readString();
        this.supportedLanguages = in.readString();
        this.iconUrl = in.readString();

        this.iconBase64 = in.readString();
        // The Bitmap is parcelled alongside iconBase64 rather than being decoded again on read.
        this.icon = in.readParcelable(Bitmap.class.getClassLoader());

        this.markerCoordinateText = in.readString();
        this.defaultCenter = in.readParcelable(LatLng.class.getClassLoader());
        if (in.readByte() == 0) {
            this.defaultZoom = null;
        } else {
            this.defaultZoom = in.readDouble();
        }
        this.geometryAsString = in.readString();

        this.translations = in.createTypedArrayList(Translation.CREATOR);
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.defaultBearing = (Double) in.readValue(Double.class.getClassLoader());
        this.defaultFloor = (Double) in.readValue(Double.class.getClassLoader());
        this.defaultPitch = (Double) in.readValue(Double.class.getClassLoader());
        // readStringList fills an existing list, so the list is created before reading.
        this.externalIds = new ArrayList<>();
        in.readStringList(this.externalIds);
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<VenueDetails> CREATOR = new Parcelable.Creator<VenueDetails>() {
        @Override
        public VenueDetails createFromParcel(Parcel source) {
            return new VenueDetails(source);
        }

        @Override
        public VenueDetails[] newArray(int size) {
            return new VenueDetails[size];
        }
    };
}
