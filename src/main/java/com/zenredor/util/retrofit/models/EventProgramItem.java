package com.zenredor.util.retrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenredor.util.model.SessionSponsor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One program entry, either a session or a container, read from JSON by Gson and also carried as a
 * Parcel. The Parcel layout is written out twice, in the Parcel constructor and in writeToParcel,
 * and both must list the fields in the same order.
 */
public class EventProgramItem implements Parcelable, Serializable {

	@Expose
	@SerializedName("session_id")
	private String id;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("description")
	private String description;
	@Expose
	@SerializedName("container_id")
	private String containerId;
	@Expose
	@SerializedName("session_track_id")
	private String sessionTrackId;
	@Expose
	@SerializedName("session_track_name")
	private String sessionTrackName;
	@Expose
	@SerializedName("color")
	private String color;
	/**
	 * Boxed, so a missing max_participants stays null rather than becoming 0.
	 */
	@Expose
	@SerializedName("max_participants")
	private Integer maxParticipants;
	@Expose
	@SerializedName("date_start")
	private long dateStart;
	@Expose
	@SerializedName("date_end")
	private long dateEnd;
	@Expose
	@SerializedName("session_location_id")
	private String sessionLocationId;
	@Expose
	@SerializedName("session_location")
	private String sessionLocation;
	@Expose
	@SerializedName("timezone")
	private String timezone;
	@Expose
	@SerializedName("owner")
	private String owner;
	@Expose
	@SerializedName("owner_id")
	private String ownerId;
	@Expose
	@SerializedName("metadata")
	private String metadata;
	@Expose
	@SerializedName("String_created")
	private String StringCreated;
	@Expose
	@SerializedName("String_upStringd")
	private String StringUpStringd;
	/**
	 * Primitive ints: a missing key leaves 0, which means not a container here and reads as not
	 * attending or not recommended below.
	 */
	@Expose
	@SerializedName("is_container_blocking")
	private int isContainerBlocking;
	@Expose
	@SerializedName("is_attending")
	private int isAttending;
	@Expose
	@SerializedName("tags")
	private ArrayList<EventProgramItemTag> tags;
	/**
	 * -1 is only the starting value for instances built in Java; the Parcel constructor replaces
	 * it, and that of participantsCount, with null or the stored int.
	 */
	@Expose
	@SerializedName("feedback")
	private Integer feedback = -1;
	@Expose
	@SerializedName("participants_current")
	private Integer participantsCount = -1;
	@Expose
	@SerializedName("speakers")
	private ArrayList<User> speakers;
	@Expose
	@SerializedName("website_url")
	private String websiteUrl;
	@Expose
	@SerializedName("external_location_id")
	private String externalLocationID;
	@Expose
	@SerializedName("is_recommended")
	private int isRecommended;
	/**
	 * sessionName through sessionType are written to the Parcel after isRecommended.
	 */
	@Expose
	@SerializedName("session_name")
	private String sessionName;
	@Expose
	@SerializedName("video_url")
	private String recordingVideoUrl;
	@Expose
	@SerializedName("stream_url")
	private String livestreamVideoUrl;
	@Expose
	@SerializedName("content_url")
	private String downloadableContentUrl;
	@Expose
	@SerializedName("sponsors")
	private List<SessionSponsor> sessionSponsors;
	@Expose
	@SerializedName("session_type")
	private String sessionType;

	/**
	 * Compared case-sensitively with sessionType; any other value, or null, is not a wave session.
	 */
	private static final String SESSION_TYPE_WAVE = "speed";

	/**
	 * Parcelable requires a static field named CREATOR; Android finds it by reflection when
	 * rebuilding the item.
	 */
	public static final Creator<EventProgramItem> CREATOR = new Creator<EventProgramItem>() {
		@Override
		public EventProgramItem createFromParcel(Parcel in) {
			return new EventProgramItem(in);
		}

		@Override
		public EventProgramItem[] newArray(int size) {
			return new EventProgramItem[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, dropping or moving a
	 * field on one side only shifts every later read and corrupts the item.
	 */
	protected EventProgramItem(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
		containerId = in.readString();
		sessionTrackId = in.readString();
		sessionTrackName = in.readString();
		color = in.readString();
		// A presence byte comes before each nullable Integer: 0 means null with no int after it,
		// anything else means an int follows.
		maxParticipants = in.readByte() == 0 ? null : in.readInt();
		dateStart = in.readLong();
		dateEnd = in.readLong();
		sessionLocationId = in.readString();
		sessionLocation = in.readString();
		timezone = in.readString();
		owner = in.readString();
		ownerId = in.readString();
		metadata = in.readString();
		StringCreated = in.readString();
		StringUpStringd = in.readString();
		isContainerBlocking = in.readInt();
		isAttending = in.readInt();
		// A list is preceded by the byte 0x01 when present. A null list stays null, while an empty
		// list comes back as an empty ArrayList.
		if (in.readByte() == 0x01) {
			tags = new ArrayList<>();
			// The element class loader lets readList rebuild EventProgramItemTag values; Parcel
			// can only write elements that are Parcelable, Serializable or another type it
			// supports.
			in.readList(tags, EventProgramItemTag.class.getClassLoader());
		} else {
			tags = null;
		}
		if (in.readByte() == 0x01) {
			speakers = new ArrayList<>();
			in.readList(speakers, User.class.getClassLoader());
		} else {
			speakers = null;
		}
		// feedback and participantsCount come after tags and speakers here, following the write
		// order rather than the field declaration order.
		feedback = in.readByte() == 0 ? null : in.readInt();
		participantsCount = in.readByte() == 0 ? null : in.readInt();
		websiteUrl = in.readString();
		externalLocationID = in.readString();
		isRecommended = in.readInt();
		sessionName = in.readString();
		recordingVideoUrl = in.readString();
		livestreamVideoUrl = in.readString();
		downloadableContentUrl = in.readString();
		if (in.readByte() == 0x01) {
			sessionSponsors = new ArrayList<>();
			in.readList(sessionSponsors, SessionSponsor.class.getClassLoader());
		} else {
			sessionSponsors = null;
		}
		sessionType = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * This Method returns the session id
	 *
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * This Method sets the id of the session
	 *
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * This Method returns the name of the session
	 *
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This Method sets the name of the session
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This Method returns the description of the session
	 *
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This Method sets the description of the session
	 *
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * This Method returns the id of the container the current session is in
	 *
	 * @return container id
	 */
	public String getContainerId() {
		return containerId;
	}

	/**
	 * This Method sets container id of the container the current session is in
	 *
	 * @param containerId
	 */
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	/**
	 * This Method returns the session track id
	 *
	 * @return String
	 */
	public String getSessionTrackId() {
		return sessionTrackId;
	}

	/**
	 * This method sets the session track id
	 *
	 * @param sessionTrackId
	 */
	public void setSessionTrackId(String sessionTrackId) {
		this.sessionTrackId = sessionTrackId;
	}

	/**
	 * This Method returns the session track name
	 *
	 * @return String
	 */
	public String getSessionTrackName() {
		return sessionTrackName;
	}

	/**
	 * This method sets the session track name
	 *
	 * @param sessionTrackName
	 */
	public void setSessionTrackName(String sessionTrackName) {
		this.sessionTrackName = sessionTrackName;
	}


	/**
	 * This Method returns the color of this program item (if it is a session, it is this sessions color, if it is a container, it is the containers background color)
	 *
	 * @return color hex string
	 */
	public String getColor() {
		return color;
	}

	/**
	 * This Method sets the container colour
	 *
	 * @param color a hex color string
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * This Method returns the start date of the session
	 *
	 * @return start date
	 */
	public long getDateStart() {
		return dateStart;
	}

	/**
	 * This method sets the start date of the session
	 *
	 * @param dateStart
	 */
	public void setDateStart(long dateStart) {
		this.dateStart = dateStart;
	}

	/**
	 * This Method returns the end date of the session
	 *
	 * @return end date
	 */
	public long getDateEnd() {
		return dateEnd;
	}

	/**
	 * This method sets the end date of the session
	 *
	 * @param dateEnd
	 */
	public void setDateEnd(long dateEnd) {
		this.dateEnd = dateEnd;
	}

	/**
	 * This Method returns the sessionLocationId
	 *
	 * @return session location id
	 */
	public String getSessionLocationId() {
		return sessionLocationId;
	}

	/**
	 * This method sets the session location id
	 *
	 * @param sessionLocationId predefined location for the session
	 */
	public void setSessionLocationId(String sessionLocationId) {
		this.sessionLocationId = sessionLocationId;
	}

	/**
	 * This Method returns the name of the location represented by the sessionLocationId
	 *
	 * @return name of the session location
	 */
	public String getSessionLocation() {
		return sessionLocation;
	}

	/**
	 * This method sets the name of the location represented by the sessionLocationId
	 *
	 * @param sessionLocation name of the session location
	 */
	public void setSessionLocation(String sessionLocation) {
		this.sessionLocation = sessionLocation;
	}

	/**
	 * This Method returns the timezone of the session
	 *
	 * @return timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * This method sets the timezone of a session
	 *
	 * @param timezone
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * This method returns the owner of a program item (the organizer that created it)
	 *
	 * @return owner of program item
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * This method sets the owner of a program item (the organizer that created it)
	 *
	 * @param owner
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * This method returns the owner id of a program item (the organizer that created it)
	 *
	 * @return id of the owner
	 */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * This method sets the owner id of a program item (the organizer that created it)
	 *
	 * @param ownerId
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * This method returns metadata as a JSON String
	 *
	 * @return String
	 */
	public String getMetadata() {
		return metadata;
	}

	/**
	 * This method sets the metadata of a session in JSON format as a String
	 *
	 * @param metadata
	 */
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * This method returns the date String a program item was created
	 *
	 * @return String
	 */
	public String getStringCreated() {
		return StringCreated;
	}

	/**
	 * This method sets the String when the program item has been created
	 *
	 * @param stringCreated
	 */
	public void setStringCreated(String stringCreated) {
		StringCreated = stringCreated;
	}

	/**
	 * This method returns the String the program item has been upStringd
	 *
	 * @return String
	 */
	public String getStringUpStringd() {
		return StringUpStringd;
	}

	/**
	 * This method sets the String when the program item has been upStringd
	 *
	 * @param stringUpStringd
	 */
	public void setStringUpStringd(String stringUpStringd) {
		StringUpStringd = stringUpStringd;
	}

	/**
	 * This method returns if this program item is a container and, if so, if it is blocking
	 *
	 * @return 0 if program item is not container, -1 if program item is container but not blocking, 1 if program item is container and blocking
	 */
	public int getIsContainerBlocking() {
		return isContainerBlocking;
	}

	/**
	 * This method sets if this program item is a container and, if so, if it is blocking
	 *
	 * @param isContainerBlocking 0 if program item is not container, -1 if program item is container but not blocking, 1 if program item is container and blocking
	 */
	public void setIsContainerBlocking(int isContainerBlocking) {
		this.isContainerBlocking = isContainerBlocking;
	}

	/**
	 * This method returns the tags (as ArrayList of EventProgramItemTag objects) connected with the program item
	 *
	 * @return ArrayList<EventProgramItemTag>
	 */
	public ArrayList<EventProgramItemTag> getTags() {
		// Returns the held list itself, so a caller that modifies it changes this item.
		return tags;
	}

	/**
	 * This method sets the tags (as ArrayList of EventProgramItemTag objects) connected with the program item
	 *
	 * @param tags arraylist containing the tags of the items
	 */
	public void setTags(ArrayList<EventProgramItemTag> tags) {
		this.tags = tags;
	}

	/**
	 * This method returns if the user is attending this program item in case it is a session, otherwise this field will be set to 0
	 *
	 * @return true if isAttending = 1, false otherwise
	 */
	public boolean isAttending() { return isAttending == 1; }

	/**
	 * This method sets if the user attends this program item in case it is a session, otherwise this field will be set to 0
	 *
	 * @param attending 1 if the user attends
	 */
	public void setIsAttending(int attending) {
		// Stores the raw int; isAttending reports true only for exactly 1, so 2 or -1 both read as
		// not attending.
		isAttending = attending;
	}

	/**
	 * This method returns a list of speakers connected with this program item in case it is a session, otherwise speakers = null;
	 *
	 * @return ArrayList<User> speakers
	 */
	public ArrayList<User> getSpeakers() {
		return speakers;
	}

	/**
	 * This method sets the list of users connected with this program item, if it is a session, otherwise speakers = null;
	 *
	 * @param speakers ArrayList of users
	 */
	public void setSpeakers(ArrayList<User> speakers) {
		this.speakers = speakers;
	}

	/**
	 * This method returns feedback information for logged in user and this program item, if it is a program session and -1 if not
	 *
	 * @return Feedback type
	 */
	public Integer getFeedback() {
		return feedback;
	}

	/**
	 * This method sets feedback information for logged in user and this program item, if it is a program session and will be ignored otherwise
	 *
	 * @param feedback
	 */
	public void setFeedback(Integer feedback) {
		this.feedback = feedback;
	}

	/**
	 * This method returns the max participants
	 *
	 * @return max participants
	 */
	public Integer getMaxParticipants() {
		return maxParticipants;
	}

	/**
	 * This method sets the max participants
	 *
	 * @param max
	 */
	public void setMaxParticipants(int max) {
		// Takes a primitive, so this setter cannot clear the value to null, although the getter
		// can still return null after JSON or Parcel input.
		maxParticipants = max;
	}

	/**
	 * This method returns the current participants
	 *
	 * @return current participants
	 */
	public Integer getParticipantsCount() {
		return participantsCount;
	}

	/**
	 * This method sets the current participants
	 *
	 * @param participantsCount
	 */
	public void setParticipantsCount(Integer participantsCount) {
		this.participantsCount = participantsCount;
	}

	/**
	 * This method returns the website URL
	 *
	 * @return website URL
	 */
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/**
	 * This method sets the website URL
	 *
	 * @param websiteUrl
	 */
	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	/**
	 * This method returns the information if the item is recommended
	 *
	 * @return is recommended
	 */
	public boolean isRecommended() {
		// Any value other than exactly 1, including a negative one, counts as not recommended.
		return isRecommended == 1;
	}

	/**
	 * This method sets the information if the item is recommended
	 *
	 * @param isRecommended
	 */
	public void setRecommended(int isRecommended) {
		this.isRecommended = isRecommended;
	}

	/**
	 * This Method returns the external location id
	 *
	 * @return String
	 */
	public String getExternalLocationID() {
		return externalLocationID;
	}

	/**
	 * This Method sets the external location id
	 *
	 * @param externalLocationID
	 */
	public void setExternalLocationID(String externalLocationID) {
		this.externalLocationID = externalLocationID;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getRecordingVideoUrl() {
		return recordingVideoUrl;
	}

	public void setRecordingVideoUrl(String recordingVideoUrl) {
		this.recordingVideoUrl = recordingVideoUrl;
	}

	public String getLivestreamVideoUrl() {
		return livestreamVideoUrl;
	}

	public void setLivestreamVideoUrl(String livestreamVideoUrl) {
		this.livestreamVideoUrl = livestreamVideoUrl;
	}

	public String getDownloadableContentUrl() {
		return downloadableContentUrl;
	}

	public void setDownloadableContentUrl(String downloadableContentUrl) {
		this.downloadableContentUrl = downloadableContentUrl;
	}

	public List<SessionSponsor> getSessionSponsors() {
		return sessionSponsors;
	}

	public void setSessionSponsors(List<SessionSponsor> sessionSponsors) {
		this.sessionSponsors = sessionSponsors;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the Parcel format and must match the Parcel constructor field for
		// field.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(containerId);
		dest.writeString(sessionTrackId);
		dest.writeString(sessionTrackName);
		dest.writeString(color);
		// Writes 0 for null, otherwise 1 followed by the int, so the reader knows whether an int
		// follows.
		if (maxParticipants == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(maxParticipants);
		}
		dest.writeLong(dateStart);
		dest.writeLong(dateEnd);
		dest.writeString(sessionLocationId);
		dest.writeString(sessionLocation);
		dest.writeString(timezone);
		dest.writeString(owner);
		dest.writeString(ownerId);
		dest.writeString(metadata);
		dest.writeString(StringCreated);
		dest.writeString(StringUpStringd);
		dest.writeInt(isContainerBlocking);
		dest.writeInt(isAttending);
		// 0x01 and 1 are the same byte; the reader tests list flags for 0x01 and Integer flags for
		// 0.
		if (tags == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 0x01);
			// writeList records each element's type along with it, so every element must be a
			// value Parcel can write.
			dest.writeList(tags);
		}
		if (speakers == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(speakers);
		}
		if (feedback == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(feedback);
		}
		if (participantsCount == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(participantsCount);
		}
		dest.writeString(websiteUrl);
		dest.writeString(externalLocationID);
		dest.writeInt(isRecommended);
		dest.writeString(sessionName);
		dest.writeString(recordingVideoUrl);
		dest.writeString(livestreamVideoUrl);
		dest.writeString(downloadableContentUrl);
		if (sessionSponsors == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeList(sessionSponsors);
		}
		dest.writeString(sessionType);
	}

	public boolean isWaveSession() {
		// Calling equals on the constant keeps a null sessionType from throwing.
		return SESSION_TYPE_WAVE.equals(sessionType);
	}
}
