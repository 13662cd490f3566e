/*
 * Schedule entry that Gson parses from JSON and that Android also passes between components as a
 * Parcelable. itemType and sessionType have no getters; boolean helpers compare them against the
 * private constants instead. The int flags from JSON become booleans by comparing with 1.
 * Attendees drive the per-user feedback lookup and the seen check. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, and a one-byte marker says whether an
 * attendee list follows.
 */
package com.zenredor.util.retrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenredor.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One entry of the user's schedule: a meeting or a session. Times are seconds since the epoch.
 */
public class ScheduleItem implements Parcelable, Serializable {

    /**
     * The only public constant, so outside code can match getType() against it directly.
     */
    public static final String TYPE_TEAM_MEETING = "team_meeting";
    private static final String ITEM_TYPE_MEETING = "meeting";
    private static final String ITEM_TYPE_SESSION = "session";
    private static final String TYPE_WORKSHOP = "workshop";
    private static final String SESSION_TYPE_WAVE = "speed";

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("item_type")
    private String itemType;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("session_type")
    private String sessionType;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Primitive longs, so a missing date reads as 0, not null.
     */
    @Expose
    @SerializedName("date_start")
    private long dateStart;

    @Expose
    @SerializedName("date_end")
    private long dateEnd;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("location_type")
    private String locationType;

    @Expose
    @SerializedName("color")
    private String color;

    @Expose
    @SerializedName("organizer_email")
    private String organizerEmail;

    @Expose
    @SerializedName("other_party_id")
    private String otherPartyId;

    /**
     * Int flags: only exactly 1 counts as true in the helpers below, so 0, 2 or -1 all read as
     * false.
     */
    @Expose
    @SerializedName("is_requestor")
    private int isRequestor;

    @Expose
    @SerializedName("is_attending")
    private int isAttending;

    @Expose
    @SerializedName("is_recommended")
    private int isRecommended;

    @Expose
    @SerializedName("need_reschedule")
    private boolean needsReschedule;

    @Expose
    @SerializedName("attendees")
    private List<ScheduleAttendee> attendees;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationType() {
        return locationType;
    }

    public String getColor() {
        return color;
    }

    public String getOrganizerEmail() {
        return organizerEmail;
    }

    public String getOtherPartyId() {
        return otherPartyId;
    }

    /**
     * Calling equals on the constant makes a null itemType give false instead of throwing.
     */
    public boolean isMeeting() {
        return ITEM_TYPE_MEETING.equals(itemType);
    }

    public boolean isSession() {
        return ITEM_TYPE_SESSION.equals(itemType);
    }

    public boolean isWaveSession() {
        return SESSION_TYPE_WAVE.equals(sessionType);
    }

    public boolean isWorkshop() {
        return TYPE_WORKSHOP.equals(type);
    }

    public boolean isTeamMeeting() {
        return TYPE_TEAM_MEETING.equals(type);
    }

    /**
     * Three or more attendees give true; two attendees, an empty list or a null list give false.
     */
    public boolean isMultiUserMeeting() {
        return attendees != null && attendees.size() > 2;
    }

    public boolean isRequestor() {
        return isRequestor == 1;
    }

    public boolean isAttending() {
        return isAttending == 1;
    }

    public boolean isRecommended() {
        return isRecommended == 1;
    }

    /**
     * Takes the raw int: 1 makes isRecommended true and any other value makes it false.
     */
    public void setRecommended(int isRecommended) {
        this.isRecommended = isRecommended;
    }

    public boolean isNeedsReschedule() {
        return needsReschedule;
    }

    public List<ScheduleAttendee> getAttendees() {
        // Never returns null. A missing list becomes the immutable empty list, so loops need no
        // null check, but adding to that result throws UnsupportedOperationException.
        return attendees == null ? Collections.<ScheduleAttendee>emptyList() : attendees;
    }

    /**
     * The feedback the given attendee gave, or -1 when the attendee is absent or has not rated.
     */
    public int getFeedback(String userId) {
        // The first attendee whose id matches ignoring case decides the result; later duplicates
        // are never looked at.
        for (ScheduleAttendee attendee : getAttendees()) {
            if (attendee.getId().equalsIgnoreCase(userId)) {
                // Checks for null before unboxing: a stored 3 returns 3, and a null rating returns
                // -1.
                return attendee.getFeedback() != null ? attendee.getFeedback() : -1;
            }
        }
        return -1;
    }

    /**
     * True once an attendee other than the current user has seen the item.
     */
    public boolean isSeen() {
        for (ScheduleAttendee attendee : getAttendees()) {
            // Skips the current user so that their own flag never counts; a list holding only the
            // current user returns false.
            if (attendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) continue;
            if (attendee.isSeen()) return true;
        }
        return false;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go at the
     * same position in both methods, or every later value is misread.
     */
    protected ScheduleItem(Parcel in) {
        id = in.readString();
        itemType = in.readString();
        type = in.readString();
        sessionType = in.readString();
        title = in.readString();
        status = in.readString();
        dateStart = in.readLong();
        dateEnd = in.readLong();
        timezone = in.readString();
        location = in.readString();
        locationType = in.readString();
        color = in.readString();
        organizerEmail = in.readString();
        otherPartyId = in.readString();
        isRequestor = in.readInt();
        isAttending = in.readInt();
        isRecommended = in.readInt();
        // The boolean travels as a byte: 1 for true and 0 for false.
        needsReschedule = in.readByte() != 0;
        // A marker byte of 1 means a list follows. A 0 leaves attendees null, so null and an empty
        // list stay distinct across the round trip.
        if (in.readByte() == 0x01) {
            attendees = new ArrayList<>();
            // ScheduleAttendee is Serializable but not Parcelable, so writeList stores each
            // attendee through Java serialization; the class loader lets readList rebuild them.
            in.readList(attendees, ScheduleAttendee.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(itemType);
        dest.writeString(type);
        dest.writeString(sessionType);
        dest.writeString(title);
        dest.writeString(status);
        dest.writeLong(dateStart);
        dest.writeLong(dateEnd);
        dest.writeString(timezone);
        dest.writeString(location);
        dest.writeString(locationType);
        dest.writeString(color);
        dest.writeString(organizerEmail);
        dest.writeString(otherPartyId);
        dest.writeInt(isRequestor);
        dest.writeInt(isAttending);
        dest.writeInt(isRecommended);
        dest.writeByte((byte) (needsReschedule ? 1 : 0));
        if (attendees == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(attendees);
        }
    }

    /**
     * Static CREATOR required by the Parcelable contract to rebuild single items and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
