/*
 * Holds one meeting parsed by Gson, plus one local display flag, and moves the same object between
 * Android components as a Parcelable or through Java serialization. Status and type strings are
 * tested by small predicate methods against the string constants declared further down. Start and
 * end times are stored as seconds and converted to milliseconds on demand. The attendee list feeds
 * the per-user lookups for feedback, seen state and other parties' type ids, and those lookups
 * treat a null list as empty. The parcel constructor and writeToParcel must read and write the
 * fields in one shared order.
 */
package com.zenredor.util.retrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenredor.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Meeting implements Parcelable, Serializable {

    private boolean shouldHideDateHeader;

    @Expose
    @SerializedName("meeting_id")
    private int meetingId;

    @Expose
    @SerializedName("location_id")
    private int locationId;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("container_id")
    private int containerId;

    @Expose
    @SerializedName("event_name")
    private String eventName;

    @Expose
    @SerializedName("requestor_id")
    private int requestorId;

    @Expose
    @SerializedName("requestor")
    private String requestor;

    @Expose
    @SerializedName("requestor_image")
    private String requestorImage;

    @Expose
    @SerializedName("recipient_id")
    private int recipientId;

    @Expose
    @SerializedName("recipient")
    private String recipient;

    @Expose
    @SerializedName("recipient_image")
    private String recipientImage;

    /**
     * Seconds since the epoch; the millis getters and hasEnded multiply by 1000 before comparing
     * with clock values.
     */
    @Expose
    @SerializedName("date_start_timestamp")
    private long dateStart;

    @Expose
    @SerializedName("date_end_timestamp")
    private long dateEnd;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("slot_id")
    private int slotId;

    @Expose
    @SerializedName("need_reschedule")
    private boolean needReschedule;

    @Expose
    @SerializedName("meeting_location")
    private String sessionLocation;

    @Expose
    @SerializedName("default_meeting_location_external_location_id")
    private String defaultMeetingLocationExternalId;

    @Expose
    @SerializedName("attendees")
    private List<ScheduleAttendee> attendees;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * Raw lock flag read only through isLocked, which treats exactly 1 as locked; it is still
     * written to and read from the parcel.
     */
    @Expose
    @SerializedName("lock_status")
    private int lockStatus;

    @Expose
    @SerializedName("external_location_id")
    private String externalLocationID;

    @Expose
    @SerializedName("organizer_id")
    private int organizerId;

    public boolean isShouldHideDateHeader() {
        return shouldHideDateHeader;
    }

    public void setShouldHideDateHeader(boolean shouldHideDateHeader) {
        this.shouldHideDateHeader = shouldHideDateHeader;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getRequestorId() {
        return requestorId;
    }

    public void setRequestorId(int requestorId) {
        this.requestorId = requestorId;
    }

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    public String getRequestorImage() {
        return requestorImage;
    }

    public void setRequestorImage(String requestorImage) {
        this.requestorImage = requestorImage;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientImage() {
        return recipientImage;
    }

    public void setRecipientImage(String recipientImage) {
        this.recipientImage = recipientImage;
    }

    public long getDateStart() {
        return dateStart;
    }

    /**
     * The multiplication happens in long arithmetic, so a start of 1,700,000,000 s becomes
     * 1,700,000,000,000 ms without int overflow.
     */
    public long getDateStartMillis() {
        return dateStart * 1000L;
    }

    public void setDateStart(long dateStart) {
        this.dateStart = dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    /**
     * Same seconds-to-milliseconds conversion as getDateStartMillis, applied to the end time.
     */
    public long getDateEndMillis() {
        return dateEnd * 1000L;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public boolean isNeedReschedule() {
        return needReschedule;
    }

    public void setNeedReschedule(boolean needReschedule) {
        this.needReschedule = needReschedule;
    }

    /**
     * Only a lockStatus of exactly 1 counts as locked; 0, 2 or an absent key, which leaves the int
     * at 0, all give false.
     */
    public boolean isLocked() {
        return lockStatus == 1;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOrganizerId() {
        return organizerId;
    }

    public void setOrganizerId(int organizerId) {
        this.organizerId = organizerId;
    }

    /**
     * The constant is the receiver of equals, so a null type gives false instead of throwing.
     */
    public boolean isRegularMeeting() {
        return MEETING_TYPE_REGULAR.equals(type);
    }


    /**
     * Never returns null: a missing attendees array comes back as the immutable empty list, so the
     * loops below need no null check. A non-null list is returned as the same object, not a copy.
     */
    public List<ScheduleAttendee> getAttendees() {
        return attendees == null ? Collections.<ScheduleAttendee>emptyList() : attendees;
    }

    public void setAttendees(List<ScheduleAttendee> attendees) {
        this.attendees = attendees;
    }

    /**
     * Compares the end in milliseconds with the device clock: with dateEnd 100 the meeting counts
     * as ended once the clock passes 100,000 ms, and an end equal to the current millisecond is
     * not yet ended.
     */
    public boolean hasEnded() {
        return dateEnd * 1000L < System.currentTimeMillis();
    }

    /**
     * Returns the feedback of the first attendee whose id equals userId, ignoring case. -1 covers
     * both no matching attendee and a match whose feedback is null, so callers cannot tell those
     * two cases apart.
     */
    public int getFeedback(String userId) {
        for(ScheduleAttendee scheduleAttendee : getAttendees()) {
            if(scheduleAttendee.getId().equalsIgnoreCase(userId)) {
                return scheduleAttendee.getFeedback() != null ? scheduleAttendee.getFeedback() : -1;
            }
        }
        return -1;
    }

    /**
     * Same first-match lookup as getFeedback, for extended feedback ids; no match and a null list
     * both give an immutable empty list.
     */
    public List<Integer> getExtendedFeedbackIds(String userId) {
        for(ScheduleAttendee scheduleAttendee : getAttendees()) {
            if(scheduleAttendee.getId().equalsIgnoreCase(userId)) {
                return scheduleAttendee.getExtendedFeedbackIdsList() == null ? Collections.<Integer>emptyList() : scheduleAttendee.getExtendedFeedbackIdsList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Same lookup again for the extended feedback strings, with the same empty-list result on no
     * match or null.
     */
    public List<String> getExtendedFeedbackStrings(String userId) {
        for(ScheduleAttendee scheduleAttendee : getAttendees()) {
            if(scheduleAttendee.getId().equalsIgnoreCase(userId)) {
                return scheduleAttendee.getExtendedFeedbackStringList() == null ? Collections.<String>emptyList() : scheduleAttendee.getExtendedFeedbackStringList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Collects the type ids of every attendee whose id differs from skipId, ignoring case. The
     * HashSet drops duplicates and keeps no order: attendees A (type x), B (type y) and C (type y)
     * with skipId "a" give {y}.
     */
    public Collection<String> getOtherPartyTypeIds(String skipId) {
        final Set<String> ids = new HashSet<>();
        for(ScheduleAttendee scheduleAttendee : getAttendees()) {
            if(!scheduleAttendee.getId().equalsIgnoreCase(skipId)) {
                ids.add(scheduleAttendee.getTypeId());
            }
        }
        return ids;
    }

    /**
     * Returns true as soon as any attendee other than the current user, as given by
     * App.getCurrentUserIdString, reports seen. The user's own flag never counts, and an empty
     * list gives false.
     */
    public boolean isSeen() {
        for(ScheduleAttendee scheduleAttendee : getAttendees()) {
            if(scheduleAttendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) continue;
            if(scheduleAttendee.isSeen()) return true;
        }
        return false;
    }

    /**
     * The three status checks compare against the same literals held in the status constants
     * below; a null status makes all three false.
     */
    public boolean isDeclined() {
        return "declined".equals(status);
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isScheduled() {
        return "accepted".equals(status);
    }

    public String getExternalLocationID() {
        return externalLocationID;
    }

    public void setExternalLocationID(String externalLocationID) {
        this.externalLocationID = externalLocationID;
    }

    /**
     * Values of the status field tested by the predicates above; the scheduled state is spelled
     * accepted.
     */
    public static final String MEETING_PENDING = "pending";
    public static final String MEETING_DECLINED = "declined";
    public static final String MEETING_SCHEDULED = "accepted";

    /**
     * Values of the type field; isRegularMeeting and isWorkshop compare against these, and
     * isTeamMeeting uses TYPE_TEAM_MEETING.
     */
    public static String MEETING_TYPE_REGULAR = "regular";
    public static String MEETING_TYPE_MULTIUSER = "multiuser";
    public static String MEETING_TYPE_WORKSHOP = "workshop";

    public static String TYPE_TEAM_MEETING ="team_meeting";

    /**
     * Reads each value in exactly the order writeToParcel wrote it; one field out of place shifts
     * every later read. Booleans arrive as bytes, and any non-zero byte means true.
     */
    protected Meeting(Parcel in) {
        shouldHideDateHeader = in.readByte() != 0;
        meetingId = in.readInt();
        locationId = in.readInt();
        location = in.readString();
        containerId = in.readInt();
        eventName = in.readString();
        requestorId = in.readInt();
        requestor = in.readString();
        requestorImage = in.readString();
        recipientId = in.readInt();
        recipient = in.readString();
        recipientImage = in.readString();
        dateStart = in.readLong();
        dateEnd = in.readLong();
        timezone = in.readString();
        status = in.readString();
        message = in.readString();
        slotId = in.readInt();
        needReschedule = in.readByte() != 0;
        // A presence byte of 0x01 means a list follows; any other value restores null, so a null
        // list stays null and an empty list stays empty.
        if (in.readByte() == 0x01) {
            attendees = new ArrayList<>();
            in.readList(attendees, ScheduleAttendee.class.getClassLoader());
        } else {
            attendees = null;
        }

        externalLocationID = in.readString();
        lockStatus = in.readInt();
        type = in.readString();
        sessionLocation = in.readString();
        defaultMeetingLocationExternalId = in.readString();
        organizerId = in.readInt();
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the parcel constructor reads them, so a new field must go into
     * both methods at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (shouldHideDateHeader ? 1 : 0));
        dest.writeInt(meetingId);
        dest.writeInt(locationId);
        dest.writeString(location);
        dest.writeInt(containerId);
        dest.writeString(eventName);
        dest.writeInt(requestorId);
        dest.writeString(requestor);
        dest.writeString(requestorImage);
        dest.writeInt(recipientId);
        dest.writeString(recipient);
        dest.writeString(recipientImage);
        dest.writeLong(dateStart);
        dest.writeLong(dateEnd);
        dest.writeString(timezone);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeInt(slotId);
        dest.writeByte((byte) (needReschedule ? 1 : 0));
        // The presence byte comes first so the reader knows whether to call readList or to leave
        // the list null.
        if (attendees == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(attendees);
        }
        dest.writeString(externalLocationID);
        dest.writeInt(lockStatus);
        dest.writeString(type);
        dest.writeString(sessionLocation);
        dest.writeString(defaultMeetingLocationExternalId);
        dest.writeInt(organizerId);
    }

    /**
     * Android calls this static CREATOR to rebuild single Meeting objects and arrays of them when
     * reading a parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Meeting> CREATOR = new Parcelable.Creator<Meeting>() {
        @Override
        public Meeting createFromParcel(Parcel in) {
            return new Meeting(in);
        }

        @Override
        public Meeting[] newArray(int size) {
            return new Meeting[size];
        }
    };

    public boolean isWorkshop() {
        return MEETING_TYPE_WORKSHOP.equals(type);
    }


    public boolean isTeamMeeting() {
        return TYPE_TEAM_MEETING.equals(type);
    }

    /**
     * Counts attendees instead of reading the type field: three or more give true, while two or
     * fewer, or a null list, give false.
     */
    public boolean isMultiUserMeeting() {
        if(attendees == null)return false;
        return attendees.size() > 2;
    }
}
