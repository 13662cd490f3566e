/*
 * Names a universe by id and name. Equality and hashing rest on the id alone, so two instances
 * read separately match when their ids do. As a Parcelable it writes id then name and reads them
 * back in that order.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Universe implements Parcelable {

    private String id;
    private String name;

    public Universe(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Universe(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false for a null argument or when this universe has no id; names are never compared.
     */
    public boolean equals(Universe universe) {
        return universe != null && id != null && id.equals(universe.getId());
    }

    @Override
    public boolean equals(Object o) {
        // Routes through the typed overload after the instanceof check, so both forms agree.
        return o instanceof Universe && equals((Universe) o);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; like equals, only the id feeds the hash.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<Universe> CREATOR = new Creator<Universe>() {
        @Override
        public Universe createFromParcel(Parcel source) {
            return new Universe(source);
        }

        @Override
        public Universe[] newArray(int size) {
            return new Universe[size];
        }
    };
}
