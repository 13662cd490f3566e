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
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pellatro venue, a wrapper for an actual venue
 */
public class Venue implements PellatroObject, Parcelable {

    private String venueId;
    private String name;
    private String owner;
    private String alias;
    private String defaultLanguage;
    /**
     * Languages are joined with ",,,," into one string, e.g. ["en", "fr"] becomes "en,,,,fr".
     * getSupportedLanguages splits it back.
     */
    private String supportedLanguages;
    private String iconUrl;
    private String iconBase64;
    private Bitmap icon;
    /**
     * Held as "lat,,,,lng,,,,floor" text so the marker parcels as a single string.
     */
    private String markerCoordinateString;
    private LatLng defaultCenter;
    private Double defaultZoom;
    private String geometryString;
    /**
     * Cache for the parse of geometryString. It is not parceled, so it is rebuilt on the first
     * getGeometry call after parceling.
     */
    private Geometry geometry = null;
    private List<Translation> translations;
    private List<Universe> universes;
    private Boolean areQrcodesDeployed;
    private Boolean areIbeaconsDeployed;
    private JSONObject data;
    private JSONObject indoorLocationProviders;
    private Date updated;
    private Double defaultBearing;
    private Double defaultFloor;
    private Double defaultPitch;
    private List<String> externalIds;

    Venue(String venueId, String name, String owner, String alias, String defaultLanguage, List<String> supportedLanguages, String iconUrl, String iconBase64, LatLngFloor markerCoordinate, LatLng defaultCenter, Double defaultZoom, String geometry, List<Universe> universes, List<Translation> translations, Boolean areQrcodesDeployed, Boolean areIbeaconsDeployed, Date updated, JSONObject data, JSONObject indoorLocationProviders, Double defaultFloor, Double defaultBearing, Double defaultPitch, List<String> externalIds) {
        this.venueId = venueId;
        this.name = name;
        this.owner = owner;
        this.alias = alias;
        this.defaultLanguage = defaultLanguage;
        // A language containing ",,,," would be split into two entries on read.
        this.supportedLanguages = TextUtils.join(",,,,", supportedLanguages);
        this.iconUrl = iconUrl;
        this.iconBase64 = iconBase64;
        if (iconBase64 != null) {
            // Keeps only the text after "base64,"; the 7 is the length of that marker. For
            // example, "data:image/png;base64,AAAA" gives "AAAA".
            String base64EncodedImage = iconBase64.substring(iconBase64.indexOf("base64,") + 7);

            byte[] decodedString = Base64.decode(base64EncodedImage, Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot decode, so icon can be null even when
            // iconBase64 is set.
            this.icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        if (markerCoordinate != null) {
            // A null floor concatenates as the text "null", which getMarkerCoordinate checks for.
            // For example, 48.85, 2.35 and floor 2.0 give "48.85,,,,2.35,,,,2.0".
            this.markerCoordinateString = markerCoordinate.getLatitude() + ",,,," + markerCoordinate.getLongitude() + ",,,," + markerCoordinate.getFloor();
        }
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.geometryString = geometry;
        this.translations = translations;
        this.universes = universes;
        this.areQrcodesDeployed = areQrcodesDeployed;
        this.areIbeaconsDeployed = areIbeaconsDeployed;
        this.updated = updated;
        this.data = data;
        this.indoorLocationProviders = indoorLocationProviders;
        this.defaultBearing = defaultBearing;
        this.defaultFloor = defaultFloor;
        this.defaultPitch = defaultPitch;
        this.externalIds = externalIds;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Return true if iBeacons are deployed in this venue
     * @return True if iBeacons are deployed in this venue
     */
    public Boolean getAreIbeaconsDeployed() {
        return areIbeaconsDeployed;
    }

    /**
     * Return true if QR codes where deployed in this venue
     * @return True if QR codes where deployed in this venue
     */
    public Boolean getAreQrcodesDeployed() {
        return areQrcodesDeployed;
    }

    /**
     * Return the bounds of this venue
     * @return The bounds of this venue
     */
    public LatLngBounds getBounds() {
        // A Point gives bounds around that single position, and a Polygon includes every point of
        // every ring. Any other geometry, or one that fails to parse, gives null.
        Geometry geometry = getGeometry();
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(point.latitude(), point.longitude()));
            builder.include(new LatLng(point.latitude(), point.longitude()));
            return builder.build();
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (List<Point> pointList : polygon.coordinates()) {
                for (Point point : pointList) {
                    builder.include(new LatLng(point.latitude(), point.longitude()));
                }
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Return the venue data
     * @return The venue data
     */
    @Override
    public JSONObject getData() {
        return data;
    }

    /**
     * Return the default bearing
     * @return The default bearing
     */
    public Double getDefaultBearing() {
        return defaultBearing;
    }

    /**
     * Return the default center for this venue
     * @return The default center for this venue
     */
    public LatLng getDefaultCenter() {
        return defaultCenter;
    }

    /**
     * Return the default floor
     * @return The default floor
     */
    public Double getDefaultFloor() {
        return defaultFloor;
    }

    /**
     * Return the default language
     * @return The default language
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Return the default pitch
     * @return The default pitch
     */
    public Double getDefaultPitch() {
        return defaultPitch;
    }

    /**
     * Return the default universe for this venue
     * @return The default universe for this venue
     */
    public Universe getDefaultUniverse() {
        // Takes the first universe, so the list must be non-empty.
        return universes.get(0);
    }

    /**
     * Return the default zoom
     * @return The default zoom
     */
    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    /**
     * Return the geometry for this venue
     * @return The geometry for this venue
     */
    public Geometry getGeometry() {
        // After the first successful parse the cached geometry is returned. A failed parse returns
        // null and leaves the cache empty, so the next call parses again.
        if(geometry != null) {
            return geometry;
        }
        try {
            geometry = Parser.parseGeometry(geometryString);
            return geometry;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getGeometryAsString() {
        return geometryString;
    }

    /**
     * Return the bitmap icon for this venue
     * @return The bitmap icon for this venue
     */
    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Return the base64 icon for this venue
     * @return The base64 icon for this venue
     */
    public String getIconBase64() {
        return iconBase64;
    }

    /**
     * Return the icon url for this venue
     * @return The icon url for this venue
     */
    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getId() {
        return venueId;
    }

    public JSONObject getIndoorLocationProviders() {
        return indoorLocationProviders;
    }

    /**
     * Return the coordinates of the marker
     * @return The coordinates of the marker
     */
    public LatLngFloor getMarkerCoordinate() {
        if(markerCoordinateString == null)  {
            return null;
        }
        String[] values = markerCoordinateString.split(",,,,");
        final Double floor;
        // Matches the "null" text the constructor writes for an absent floor.
        if (!values[2].equals("null")) {
            floor = Double.parseDouble(values[2]);
        } else {
            floor = null;
        }
        return new LatLngFloor(Double.parseDouble(values[0]), Double.parseDouble(values[1]), floor);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Return the polygon of this venue
     * @return The polygon of this venue
     */
    public List<LatLngFloor> getPolygon() {
        // The geometry must be a Polygon; a null geometry throws. Only the first ring is used, and
        // every point gets a null floor.
        Polygon polygon = (Polygon) this.getGeometry();
        List<LatLngFloor> result = new ArrayList<>();
        for (Point point : polygon.coordinates().get(0)) {
            result.add(new LatLngFloor(point.latitude(), point.longitude(), null));
        }
        return result;
    }

    /**
     * Return the supported languages for this venue
     * @return The supported languages for this venue
     */
    public List<String> getSupportedLanguages() {
        // Splits on the same separator used in the constructor. The returned list is fixed-size.
        return Arrays.asList(supportedLanguages.split(",,,,"));
    }

    /**
     * Return the translation for a specific language
     * @param language The language to get the translation
     * @return The translation for a specific language
     */
    @Override
    public Translation getTranslation(String language) {
        // An exact language match, else the first translation. The list must not be empty.
        for(Translation translation : translations) {
            if(translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    /**
     * Return the date of the last update for this venue
     * @return The date of the last update for this venue
     */
    public Date getUpdated() {
        return updated;
    }

    public void setUniverses(List<Universe> universes){
        // Replaces the list reference, so getDefaultUniverse then reads the first entry of the new
        // list.
        this.universes = universes;
    }

    /**
     * Return this venue as a JSON string
     * @return This venue as a JSON string
     */
    @Override
    public String toJSONString() {
        try {
            return Serializer.serializeVenue(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.venueId);
        dest.writeString(this.name);
        dest.writeString(this.owner);
        dest.writeString(this.alias);
        dest.writeString(this.defaultLanguage);
        dest.writeString(this.supportedLanguages);
        dest.writeString(this.iconUrl);
        dest.writeString(this.iconBase64);
        dest.writeParcelable(this.icon, flags);
        dest.writeString(this.markerCoordinateString);
        dest.writeParcelable(this.defaultCenter, flags);
        // A presence byte comes before the value, so a null zoom survives parceling.
        if (this.defaultZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.defaultZoom);
        }
        dest.writeString(this.geometryString);
        dest.writeTypedList(this.translations);
        dest.writeTypedList(this.universes);
        // Three states in one byte: 0 is null, 1 is true, 2 is false. The reading side maps 0 to
        // null, 1 to true and any other value to false.
        dest.writeByte((byte) (this.areQrcodesDeployed == null ? 0 : this.areQrcodesDeployed ? 1 : 2));
        dest.writeByte((byte) (this.areIbeaconsDeployed == null ? 0 : this.areIbeaconsDeployed ? 1 : 2));
        dest.writeValue(this.defaultBearing);
        dest.writeValue(this.defaultFloor);
        dest.writeValue(this.defaultPitch);
        dest.writeStringList(this.externalIds);
    }

    /**
     * Reads in the order writeToParcel writes; keep both methods in step.
     */
    protected Venue(Parcel in) {
        this.venueId = in.readString();
        this.name = in.readString();
        this.owner = in.readString();
        this.alias = in.readString();
        this.defaultLanguage = in.readString();
        this.supportedLanguages = in.readString();
        this.iconUrl = in.readString();
        this.iconBase64 = in.readString();
        this.icon = in.readParcelable(Bitmap.class.getClassLoader());
        this.markerCoordinateString = in.readString();
        this.defaultCenter = in.readParcelable(LatLng.class.getClassLoader());
        if (in.readByte() == 0) {
            this.defaultZoom = null;
        } else {
            this.defaultZoom = in.readDouble();
        }
        this.geometryString = in.readString();
        this.translations = in.createTypedArrayList(Translation.CREATOR);
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        byte tmpAreQrcodesDeployed = in.readByte();
        this.areQrcodesDeployed = tmpAreQrcodesDeployed == 0 ? null : tmpAreQrcodesDeployed == 1;
        byte tmpAreIbeaconsDeployed = in.readByte();
        this.areIbeaconsDeployed = tmpAreIbeaconsDeployed == 0 ? null : tmpAreIbeaconsDeployed == 1;
        this.defaultBearing = (Double) in.readValue(Double.class.getClassLoader());
        this.defaultFloor = (Double) in.readValue(Double.class.getClassLoader());
        this.defaultPitch = (Double) in.readValue(Double.class.getClassLoader());
        // readStringList fills an existing list, so a fresh list is created first.
        this.externalIds = new ArrayList<>();
        in.readStringList(this.externalIds);
    }

    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
}
