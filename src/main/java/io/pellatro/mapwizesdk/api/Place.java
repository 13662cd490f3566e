/*
 * Holds one place of a venue: identity, display style, position, geometry, translations and extra
 * details, built from server data. The constructor decodes an embedded base64 icon into a Bitmap
 * and packs the marker and entrance coordinates into strings, which the getters split back into
 * LatLngFloor values. Geometry is kept as JSON text and parsed on each request. The object can be
 * sent between Android components as a Parcelable, where writeToParcel and the Parcel constructor
 * must handle the same fields in the same order. Two places are equal exactly when their ids
 * match.
 */
package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a map object with translations and style, as a start or end point for directions, and as
 * a Parcelable.
 */
public class Place implements PellatroObject, DirectionPoint, Parcelable {

    private String id;
    private String venueId;
    private String name;
    private String alias;
    private String iconUrl;
    private String iconBase64;
    /**
     * Bitmap decoded from iconBase64 at construction; it is null when there is no base64 icon or
     * the bytes can't be decoded.
     */
    private Bitmap icon;
    private String fillColor;
    private String strokeColor;
    private Double fillOpacity;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private Integer order;
    /**
     * This floor is also the floor of both getMarkerCoordinate and getEntranceCoordinate.
     */
    private Double floor;
    private Boolean searchable;
    private Boolean visible;
    private Boolean clickable;
    // Coordinates are stored as "latitude,,,,longitude,,,,floor"
    private String markerCoordinateString;
    private String entranceCoordinateString;
    private String geometryAsString;
    private List<Universe> universes;
    private List<Translation> translations;
    private Boolean markerDisplay;
    private String placeTypeId;
    private Double minZoom;
    private Double maxZoom;
    private List<String> photos;
    private String phone;
    private String website;
    private Integer capacity;
    private List<String> externalIds;
    /**
     * Free-form JSON returned as it is by getData.
     */
    private JSONObject data;
    private List<Map<String, Object>> openingHours;
    private FloorDetails floorDetails;

    /**
     * Only id, translations and geometry are needed by the methods below; minZoom and maxZoom
     * arrive as primitives, so they are never null after this constructor.
     */
    Place(String id, String venueId, String name, String alias, String iconUrl, String iconBase64, String fillColor, String strokeColor,
          Double fillOpacity, Double strokeOpacity, Integer strokeWidth, Integer order, Double floor, Boolean searchable, Boolean visible, Boolean clickable,
          LatLngFloor markerCoordinate, LatLngFloor entranceCoordinate, String geometryAsString, List<Universe> universes, List<Translation> translations,
          String placeTypeId, Boolean markerDisplay, JSONObject data, double minZoom, double maxZoom, List<String> photos, List<Map<String, Object>> openingHours,
          String phone, String website, Integer capacity, FloorDetails floorDetails, List<String> externalIds) {
        super();
        this.id = id;
        this.venueId = venueId;
        this.name = name;
        this.alias = alias;
        this.iconUrl = iconUrl;
        this.iconBase64 = iconBase64;
        if (iconBase64 != null) {
            // The icon may come as a data URI such as "data:image/png;base64,...", so only the
            // part after "base64," is decoded.
            String delimiter = "base64,";
            int startPosition = iconBase64.indexOf(delimiter);
            String base64 = iconBase64.substring(startPosition + delimiter.length());
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            this.icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fillOpacity = fillOpacity;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.order = order;
        this.floor = floor;
        this.searchable = searchable;
        this.visible = visible;
        this.clickable = clickable;
        if (markerCoordinate != null) {
            // Example: latitude 50.6, longitude 3.1 and floor 2.0 are stored as
            // "50.6,,,,3.1,,,,2.0".
            this.markerCoordinateString = markerCoordinate.getLatitude() + ",,,," + markerCoordinate.getLongitude() + ",,,," + markerCoordinate.getFloor();
        }
        if (entranceCoordinate != null) {
            this.entranceCoordinateString = entranceCoordinate.getLatitude() + ",,,," + entranceCoordinate.getLongitude() + ",,,," + entranceCoordinate.getFloor();
        }
        this.geometryAsString = geometryAsString;
        this.universes = universes;
        this.translations = translations;
        this.markerDisplay = markerDisplay;
        this.data = data;
        this.placeTypeId = placeTypeId;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.photos = photos;
        this.openingHours = openingHours;
        this.phone = phone;
        this.website = website;
        this.capacity = capacity;
        this.floorDetails = floorDetails;
        this.externalIds = externalIds;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    public Integer getOrder() {
        return order;
    }

    public Double getFloor() {
        return floor;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getClickable() {
        return clickable;
    }

    public LatLngFloor getMarkerCoordinate() {
        if (markerCoordinateString == null) {
            return null;
        }
        // Only the first two parts are parsed; the third, the stored floor, is not read, and the
        // place's floor field is used instead.
        String[] coordString = markerCoordinateString.split(",,,,");

        return new LatLngFloor(Double.parseDouble(coordString[0]),
                Double.parseDouble(coordString[1]),
                floor);
    }

    /**
     * Same unpacking as getMarkerCoordinate, from the entrance string.
     */
    public LatLngFloor getEntranceCoordinate() {
        if (entranceCoordinateString == null) {
            return null;
        }
        String[] coordString = entranceCoordinateString.split(",,,,");

        return new LatLngFloor(Double.parseDouble(coordString[0]),
                Double.parseDouble(coordString[1]),
                floor);
    }

    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    /**
     * Returns the first translation whose language matches exactly; otherwise the first
     * translation, so the list must hold at least one entry.
     */
    @Override
    public Translation getTranslation(String language) {
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    /**
     * Builds a new Style from the place's own icon, stroke, fill and marker values on each call.
     */
    public Style getStyle() {
        return new Style(iconUrl, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, true, true, null);
    }

    public String getGeometryAsString() {
        return geometryAsString;
    }

    /**
     * Parses the stored text again on each call; malformed JSON gives null instead of an
     * exception.
     */
    public Geometry getGeometry() {
        try {
            return Parser.parseGeometry(geometryAsString);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A point gets a bounds 0.0002 degrees tall around it, because a bounds builder needs two
     * distinct points; for latitude 50.0 the corners are 49.9999 and 50.0001.
     */
    public LatLngBounds getBounds() {
        if (this.getGeometry() instanceof Point) {
            Point point = (Point) this.getGeometry();
            return new LatLngBounds.Builder().include(new LatLng(point.latitude() - 0.0001, point.longitude())).include(new LatLng(point.latitude() + 0.0001, point.longitude())).build();
        }

        // Any geometry that is not a Point is read as a Polygon; every vertex of every ring, holes
        // included, is added to the bounds.
        Polygon polygon = (Polygon) getGeometry();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (List<Point> points : polygon.coordinates()) {
            for (Point point : points) {
                builder.include(new LatLng(point.latitude(), point.longitude()));
            }
        }
        return builder.build();
    }

    public Boolean getMarkerDisplay() {
        return this.markerDisplay;
    }

    public String getPlaceTypeId() {
        return placeTypeId;
    }

    public Double getMinZoom() {
        return minZoom;
    }

    public Double getMaxZoom() {
        return maxZoom;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public List<Map<String, Object>> getOpeningHours() {
        return openingHours;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public FloorDetails getFloorDetails() {
        return floorDetails;
    }

    public List<String> getExternalIds () {
        return externalIds;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in Place(Parcel) must match this write order exactly; adding a field
        // means adding it at the same point in both.
        dest.writeString(this.id);
        dest.writeString(this.venueId);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.iconUrl);
        dest.writeString(this.iconBase64);
        dest.writeParcelable(this.icon, flags);
        dest.writeString(this.fillColor);
        dest.writeString(this.strokeColor);
        // Each nullable number is written as a presence byte (0 for null, 1 for set) followed by
        // the value only when set.
        if (this.fillOpacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.fillOpacity);
        }
        if (this.strokeOpacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.strokeOpacity);
        }
        if (this.strokeWidth == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.strokeWidth);
        }
        if (this.order == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.order);
        }
        if (this.floor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.floor);
        }
        // Nullable Booleans use one byte with three states: 0 for null, 1 for true, 2 for false.
        dest.writeByte(this.searchable == null ? 0 : this.searchable ? (byte) 1 : (byte) 2);
        dest.writeByte(this.visible == null ? 0 : this.visible ? (byte) 1 : (byte) 2);
        dest.writeByte(this.clickable == null ? 0 : this.clickable ? (byte) 1 : (byte) 2);
        dest.writeString(this.markerCoordinateString);
        dest.writeString(this.entranceCoordinateString);
        dest.writeString(this.geometryAsString);
        // Universes and translations are written as typed lists and rebuilt with their CREATORs.
        dest.writeTypedList(this.universes);
        dest.writeTypedList(this.translations);
        dest.writeByte(this.markerDisplay == null ? 0 : this.markerDisplay ? (byte) 1 : (byte) 2);
        dest.writeString(this.placeTypeId);
        // Written unboxed, which relies on both zoom values being set, as the main constructor
        // ensures.
        dest.writeDouble(this.minZoom);
        dest.writeDouble(this.maxZoom);
        dest.writeStringList(this.photos);
        dest.writeString(this.phone);
        dest.writeString(this.website);
        if (this.capacity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.capacity);
        }
        dest.writeStringList(this.externalIds);
    }

    /**
     * Rebuilds a place from a Parcel written by writeToParcel; the icon Bitmap is read from the
     * Parcel rather than decoded again from iconBase64.
     */
    protected Place(Parcel in) {
        this.id = in.readString();
        this.venueId = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.iconUrl = in.readString();
        this.iconBase64 = in.readString();
        this.icon = in.readParcelable(Bitmap.class.getClassLoader());
        this.fillColor = in.readString();
        this.strokeColor = in.readString();
        // Each 0 byte means the value was null and no number follows; any other byte means the
        // number comes next.
        if (in.readByte() == 0) {
            this.fillOpacity = null;
        } else {
            this.fillOpacity = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.strokeOpacity = null;
        } else {
            this.strokeOpacity = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.strokeWidth = null;
        } else {
            this.strokeWidth = in.readInt();
        }
        if (in.readByte() == 0) {
            this.order = null;
        } else {
            this.order = in.readInt();
        }
        if (in.readByte() == 0) {
            this.floor = null;
        } else {
            this.floor = in.readDouble();
        }
        byte tmpSearchable = in.readByte();
        // Byte 0 gives null, 1 gives true, and any other value gives false.
        this.searchable = tmpSearchable == 0 ? null : tmpSearchable == 1;
        byte tmpVisible = in.readByte();
        this.visible = tmpVisible == 0 ? null : tmpVisible == 1;
        byte tmpClickable = in.readByte();
        this.clickable = tmpClickable == 0 ? null : tmpClickable == 1;
        this.markerCoordinateString = in.readString();
        this.entranceCoordinateString = in.readString();
        this.geometryAsString = in.readString();
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.translations = in.createTypedArrayList(Translation.CREATOR);
        byte tmpMarkerDisplay = in.readByte();
        this.markerDisplay = tmpMarkerDisplay == 0 ? null : tmpMarkerDisplay == 1;
        this.placeTypeId = in.readString();
        this.minZoom = in.readDouble();
        this.maxZoom = in.readDouble();
        // readStringList fills a list that already exists, so a new one is created first; the same
        // holds for externalIds.
        this.photos = new ArrayList<>();
        in.readStringList(this.photos);
        this.phone = in.readString();
        this.website = in.readString();
        if (in.readByte() == 0) {
            this.capacity = null;
        } else {
            this.capacity = in.readInt();
        }
        this.externalIds = new ArrayList<>();
        in.readStringList(this.externalIds);
    }

    /**
     * Lets Android build Place objects and arrays when reading them back from a Parcel.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // A direction point refers to the place by id alone.
        return new DirectionPointWrapper.Builder().placeId(id).build();
    }

    @Override
    public String toJSONString() {
        String jsonString = null;
        try {
            // Returns null when serialization throws a JSONException; the trace is printed to
            // stderr.
            jsonString = Serializer.serializePlace(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class must match, so an instance of a subclass never equals a Place, and id
        // must not be null.
        if (o == null || Place.class != o.getClass())
            return false;
        Place place = (Place) o;
        return id.equals(place.id);
    }

    @Override
    public int hashCode() {
        // Hashes on id alone, matching equals, so places with the same id fall in the same hash
        // bucket.
        return Objects.hash(id);
    }

    @Override
    public JSONObject getData() {
        // The same object passed to the constructor is returned, so changes to it show through
        // here.
        return data;
    }
}
