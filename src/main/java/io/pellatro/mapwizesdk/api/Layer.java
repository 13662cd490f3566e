/*
 * Holds what is needed to draw one map layer: identity, floor, tile source and zoom range, style
 * settings, the universes it belongs to, and its outline kept as raw GeoJSON text. The
 * package-private constructor sets every field except styleSheet, which is attached afterwards
 * through setStyleSheet. The geometry is parsed from the stored text on each getGeometry call
 * rather than kept as an object. The class is Parcelable; writeToParcel and the Parcel constructor
 * use the same field order and put a flag byte before each nullable number.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A map layer with its tiles, geometry and display settings.
 * <p>
 * The geometry is a GeoJSON polygon.
 */
public class Layer implements Parcelable {

    private String id;
    private String name;
    private Double floor;
    private String type;
    private String tilesUrlTemplate;
    private String tilesUrl;
    private Map<Integer, String> stylesByIndex;
    private String venueId;
    private Integer tilesMinZoom;
    private Integer tilesMaxZoom;
    private List<Universe> universes;
    private String features;
    private String styleSheetId;
    private StyleSheet styleSheet;
    private Integer order;
    /**
     * Raw GeoJSON text that Parser converts on demand, so the stored form stays a string that can
     * be parcelled directly.
     */
    private String geometryJson;
    private LatLngBounds bounds;
    private Float minZoom;
    private Float maxZoom;

    Layer(String id, String name, Double floor, String type, String tilesUrlTemplate,
          String tilesUrl, Map<Integer, String> stylesByIndex, String venueId,
          Integer tilesMinZoom, Integer tilesMaxZoom, List<Universe> universes, String features,
          String styleSheetId,  Integer order, String geometryJson, LatLngBounds bounds,
          Float minZoom, Float maxZoom) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.tilesUrl = tilesUrl;
        this.stylesByIndex = stylesByIndex;
        this.venueId = venueId;
        this.tilesMinZoom = tilesMinZoom;
        this.tilesMaxZoom = tilesMaxZoom;
        this.universes = universes;
        this.features = features;
        this.styleSheetId = styleSheetId;
        this.order = order;
        this.geometryJson = geometryJson;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    String getGeometryJson() {
        return geometryJson;
    }

    Map<Integer, String> getStylesByIndex() {
        return stylesByIndex;
    }

    String getTilesUrl() {
        return this.tilesUrl;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getFeatures() {
        return features;
    }

    public Double getFloor() {
        return floor;
    }

    /**
     * Parses geometryJson on every call and casts the result to Polygon, which assumes the text
     * describes a polygon; a JSONException gives null.
     */
    public Polygon getGeometry() {
        try {
            return (Polygon) Parser.parseGeometry(geometryJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public Float getMaxZoom() {
        return maxZoom;
    }

    public Float getMinZoom() {
        return minZoom;
    }

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Builds the outline from the polygon's first ring, which is the outer boundary in GeoJSON, so
     * holes are ignored. Each Point becomes a LatLngFloor with its latitude, its longitude and a
     * null floor. Relies on getGeometry returning a polygon.
     */
    public List<LatLngFloor> getPolygon() {
        Polygon polygon = getGeometry();
        List<LatLngFloor> latlngs = new ArrayList<>();
        List<List<Point>> rawLatLngs = polygon.coordinates();
        List<Point> rawLatLng = rawLatLngs.get(0);
        for (Point point : rawLatLng) {
            latlngs.add(new LatLngFloor(point.latitude(), point.longitude(), null));
        }
        return latlngs;
    }

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public String getStyleSheetId() {
        return styleSheetId;
    }

    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    /**
     * Falls back to 15 when no tile minimum zoom was given, so callers always get a value, unlike
     * getTilesMaxZoom.
     */
    public Integer getTilesMinZoom() {
        return tilesMinZoom != null ? tilesMinZoom : 15;
    }

    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    public String getType() {
        return type;
    }

    public List<Universe> getUniverses() {
        return universes;
    }

    public String getVenueId() {
        return venueId;
    }


    /**
     * The only setter; styleSheet is not a constructor argument and is not parcelled, so a copy
     * rebuilt from a parcel has it null until it is set again.
     */
    public void setStyleSheet(StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    @Override
    public String toString() {
        // Lists only some of the fields; zoom limits, the tiles URL, styles and geometry are left
        // out.
        return "Layer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", universes=" + getUniverses() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor mirrors. stylesByIndex and
     * tilesMinZoom are not written, so they come back null, and a rebuilt layer then reports 15
     * from getTilesMinZoom. Each nullable boxed number is preceded by a byte, 0 for null and 1 for
     * present, because a null cannot be unboxed for writeDouble, writeInt or writeFloat.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        if (this.floor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.floor);
        }
        dest.writeString(this.type);
        dest.writeString(this.tilesUrlTemplate);
        dest.writeString(this.tilesUrl);
        dest.writeString(this.venueId);
        if (this.tilesMaxZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tilesMaxZoom);
        }
        // Requires Universe to be Parcelable; the list is read back with Universe.CREATOR.
        dest.writeTypedList(this.universes);
        dest.writeString(this.features);
        dest.writeString(this.styleSheetId);
        if (this.order == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.order);
        }
        dest.writeString(this.geometryJson);
        // LatLngBounds goes through its own Parcelable support and is read back with its class
        // loader.
        dest.writeParcelable(this.bounds, flags);
        if (this.minZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(this.minZoom);
        }
        if (this.maxZoom == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(this.maxZoom);
        }
    }

    /**
     * Must read values in the same order, with the same flag bytes, as writeToParcel; any mismatch
     * shifts every later read.
     */
    protected Layer(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        if (in.readByte() == 0) {
            this.floor = null;
        } else {
            this.floor = in.readDouble();
        }
        this.type = in.readString();
        this.tilesUrlTemplate = in.readString();
        this.tilesUrl = in.readString();
        this.venueId = in.readString();
        if (in.readByte() == 0) {
            this.tilesMaxZoom = null;
        } else {
            this.tilesMaxZoom = in.readInt();
        }
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.features = in.readString();
        this.styleSheetId = in.readString();
        if (in.readByte() == 0) {
            this.order = null;
        } else {
            this.order = in.readInt();
        }
        this.geometryJson = in.readString();
        this.bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        if (in.readByte() == 0) {
            this.minZoom = null;
        } else {
            this.minZoom = in.readFloat();
        }
        if (in.readByte() == 0) {
            this.maxZoom = null;
        } else {
            this.maxZoom = in.readFloat();
        }
    }

    /**
     * Lets Android recreate layers and arrays of layers from a parcel.
     */
    public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>() {
        @Override
        public Layer createFromParcel(Parcel source) {
            return new Layer(source);
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };
}
