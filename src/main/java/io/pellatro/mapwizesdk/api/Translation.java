/*
 * Carries one language's texts for an item (title, subtitle, details) with its id, and can pass
 * between Android components as a Parcelable. writeToParcel writes the five strings in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order,
 * so the two must always change together.
 */
package io.pellatro.mapwizesdk.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Translation implements Parcelable {

    private String id;
    private String title;
    private String subtitle;
    private String details;
    private String language;

    Translation(String id, String title, String subtitle, String details, String language) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.details = details;
        this.language = language;
    }

    /**
     * Any field added or reordered here must match writeToParcel, or values silently land in the
     * wrong fields.
     */
    protected Translation(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.details = in.readString();
        this.language = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(details);
        dest.writeString(language);
    }

    /**
     * Android calls this to rebuild instances from a Parcel, and newArray to size typed arrays of
     * them.
     */
    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel source) {
            return new Translation(source);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };
}
