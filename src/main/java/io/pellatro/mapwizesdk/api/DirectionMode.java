/*
 * Describes one travel mode by id, name, average speed and type, and attaches an icon drawable
 * looked up from the type. It implements Parcelable so it can be passed between Android
 * components, writing and reading its fields in the same fixed order. Equality and hashing depend
 * on id alone.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import io.pellatro.mapwizesdk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DirectionMode implements Parcelable {

    // map the mode type to the drawable resource id
    private static final Map<String, Integer> drawableIdsByType = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put("WALK", R.drawable.mwz_mode_walk);
        put("RUN", R.drawable.mwz_mode_run);
        put("ACCESSIBLE", R.drawable.mwz_mode_accessible);
        put("BIKE",R.drawable.mwz_mode_bike);
        put("BOAT", R.drawable.mwz_mode_boat);
        put("BUS", R.drawable.mwz_mode_bus);
        put("CAR", R.drawable.mwz_mode_car);
        put("RAILWAY", R.drawable.mwz_mode_railway);
        put("SUBWAY", R.drawable.mwz_mode_subway);
        put("TRANSIT", R.drawable.mwz_mode_transit);
        put("PLANE", R.drawable.mwz_mode_plane);
        put("TRUCK", R.drawable.mwz_mode_truck);
        put("TROLLEY", R.drawable.mwz_mode_trolley_2);
        put("STROLLER", R.drawable.mwz_mode_stroller);
        put("SUN", R.drawable.mwz_mode_sun);
        put("RAIN", R.drawable.mwz_mode_rain);
        put("SNOW", R.drawable.mwz_mode_snow);
        put("BADGE", R.drawable.mwz_mode_badge);
        put("HELMET",R.drawable.mwz_mode_safety_helmet);
        put("HELICOPTER",R.drawable.mwz_mode_helicopter);
    }});

    private String id;
    private String name;
    private double averageSpeed;
    private String type;
    private Integer drawableId;

    /**
     * Resolves the icon once, at construction. A type missing from the map, including one that
     * differs only in letter case such as "walk", leaves drawableId null.
     */
    DirectionMode(String id, String name, double averageSpeed, String type) {
        this.id = id;
        this.name = name;
        this.averageSpeed = averageSpeed;
        this.type = type;
        this.drawableId = drawableIdsByType.get(type);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The byte before the drawable id
     * says whether an int follows (0 means null), so changing one method without the other
     * misreads every later value.
     */
    protected DirectionMode(Parcel in) {
        id = in.readString();
        name = in.readString();
        averageSpeed = in.readDouble();
        type = in.readString();
        if (in.readByte() == 0) {
            drawableId = null;
        } else {
            drawableId = in.readInt();
        }
    }

    /**
     * Two modes with the same id are equal even if their name, speed or type differ, which matches
     * hashCode hashing only the id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || DirectionMode.class != other.getClass()) return false;

        DirectionMode temp = (DirectionMode) other;
        return this.id.equals(temp.id);
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    /**
     * Null when the type has no entry in the icon map.
     */
    public Integer getDrawableId() {
        return drawableId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "DirectionMode{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", averageSpeed=" + averageSpeed +
                ", type='" + type + '\'' +
                ", drawableId=" + drawableId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a 0 byte for a null drawable id, or a 1 byte followed by the int, because writeInt
     * needs an unboxed int and unboxing null would throw.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeDouble(averageSpeed);
        dest.writeString(type);
        if (drawableId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(drawableId);
        }
    }

    /**
     * Android uses this creator to rebuild instances, delegating to the Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DirectionMode> CREATOR = new Parcelable.Creator<DirectionMode>() {
        @Override
        public DirectionMode createFromParcel(Parcel in) {
            return new DirectionMode(in);
        }

        @Override
        public DirectionMode[] newArray(int size) {
            return new DirectionMode[size];
        }
    };
}
