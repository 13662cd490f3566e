/*
 * Represents a named list of places in a venue, identified by placeListId, that can act as a route
 * endpoint and be passed between Android components. Place ids arrive as a List but are packed
 * into one ",,,,"-joined string, which is what the Parcel carries, and getPlaceIds splits that
 * string back into ids. Parcelable support is a fixed-order write in writeToParcel mirrored by the
 * Parcel constructor, and JSON output is handed to Serializer. Equality and hashing rest on the id
 * alone.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Placelist implements PellatroObject, DirectionPoint, Parcelable {
    private String placeListId;
    private String name;
    private String alias;
    private List<Translation> translations;
    private List<Universe> universes;
    /**
     * Packed form of the place ids joined with the ",,,," separator, kept as one string so it
     * parcels with a single writeString.
     */
    private String placeIds;
    private boolean searchable;
    private String iconUrl;
    private String venueId;
    private JSONObject data;

    Placelist(String placeListId, String name, String alias, List<Translation> translations, List<Universe> universes, List<String> placeIds, String icon, boolean isSearchable, String venueId, JSONObject data) {
        this.placeListId = placeListId;
        this.name = name;
        this.alias = alias;
        this.translations = translations;
        this.universes = universes;
        // Example: ["a", "b"] becomes "a,,,,b"; an empty list becomes "", which getPlaceIds maps
        // back to an empty list.
        this.placeIds = TextUtils.join(",,,,", placeIds);
        this.iconUrl = icon;
        this.searchable = isSearchable;
        this.venueId = venueId;
        this.data = data;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Placelist(Parcel in) {
        this.placeListId = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.translations = in.createTypedArrayList(Translation.CREATOR);
        this.universes = in.createTypedArrayList(Universe.CREATOR);
        this.placeIds = in.readString();
        this.searchable = in.readByte() != 0;
        this.iconUrl = in.readString();
        this.venueId = in.readString();

        String dataString = in.readString();
        // Starts from an empty object, so a data string that fails to parse leaves data empty
        // rather than null.
        data = new JSONObject();
        try {
            data = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares only placeListId, and the exact-class check means a subclass instance never equals
     * a Placelist. A null id on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Placelist.class != o.getClass()) return false;
        Placelist other = (Placelist) o;
        return placeListId.equals(other.placeListId);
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
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getId() {
        return placeListId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Return the list of place ids
     * @return The list of place ids
     */
    public List<String> getPlaceIds() {
        // The empty check is needed because splitting "" yields one empty string, not an empty
        // array. The list from Arrays.asList is fixed-size, so callers cannot add or remove ids
        // through it.
        if (placeIds.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(placeIds.split(",,,,"));
    }

    /**
     * Returns the first translation whose language matches, or the first entry when none does; an
     * empty list throws from get(0).
     */
    @Override
    public Translation getTranslation(String language) {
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

    public String getVenueId() {
        return venueId;
    }

    /**
     * Hashes only the id, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(placeListId);
    }

    /**
     * True if the place list is searchable.
     * @return True if the place list is searchable.
     */
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // The wrapper carries only the place list id; no other field is passed along.
        return new DirectionPointWrapper.Builder().placeListId(placeListId).build();
    }

    /**
     * Returns null, after printing the stack trace, if serialization throws JSONException.
     */
    @Override
    public String toJSONString() {
        try {
            return Serializer.serializePlaceList(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "PlaceList{" +
                "id='" + placeListId + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", translations=" + translations +
                ", placeIds='" + placeIds + '\'' +
                ", icon='" + iconUrl + '\'' +
                ", isSearchable=" + searchable +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.placeListId);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeTypedList(this.translations);
        dest.writeTypedList(this.universes);
        dest.writeString(this.placeIds);
        dest.writeByte((byte) (searchable ? 1 : 0));
        dest.writeString(this.iconUrl);
        dest.writeString(this.venueId);
        // A null data is written as "{}", so after a round trip through a Parcel, data is an empty
        // object rather than null.
        if (this.data == null) {
            dest.writeString("{}");
        } else {
            dest.writeString(this.data.toString());
        }
    }

    public static final Creator<Placelist> CREATOR = new Creator<Placelist>() {
        @Override
        public Placelist createFromParcel(Parcel in) {
            return new Placelist(in);
        }

        @Override
        public Placelist[] newArray(int size) {
            return new Placelist[size];
        }
    };
}
