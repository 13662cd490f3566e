/*
 * Gson model of a thing, read mostly through getters. Among the JSON fields, only id, name,
 * picture and headline have setters. The four unannotated fields (rtms, the connection, the single
 * meeting and the meeting list) also have setters, and app code fills them after parsing. Boxed
 * integer flags become booleans by comparing with 1, with null reading as false, and typeKey alone
 * decides isUser. The nested ExtraInfo carries the social links.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenredor.util.model.ThingGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A person or other thing of a container. "rtm" arrives as a JSON-encoded string and is parsed into
 * rtms by MatchDeserializer/ThingDeserializer; the meeting and connection fields are filled by the app.
 */
public class User implements Serializable {

    /**
     * Boxed, so a missing id stays null and getId can return null; setId always stores a value.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    @Expose
    @SerializedName("headline")
    private String headline;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("summary")
    private String summary;

    @Expose
    @SerializedName("company_name")
    private String companyName;

    @Expose
    @SerializedName("job_title")
    private String jobTitle;

    @Expose
    @SerializedName("job_industry")
    private UserJobIndustry jobIndustry;

    @Expose
    @SerializedName("profile_category")
    private String profileCategory;

    @Expose
    @SerializedName("type_key")
    private String typeKey;

    /**
     * Stored as the server sends it; isUser looks at typeKey, not at this text.
     */
    @Expose
    @SerializedName("type_key_translation")
    private String typeKeyTranslation;

    /**
     * Starts at 0f, so a response without rtm_score reads as 0; an explicit JSON null still
     * replaces it with null.
     */
    @Expose
    @SerializedName("rtm_score")
    private Float rtmScore = 0f;

    /**
     * Defaults to 0 in the same way; isCanMeet still guards against null.
     */
    @Expose
    @SerializedName("can_meet")
    private Integer canMeet = 0;

    /**
     * Primitive boolean, false when the key is absent.
     */
    @Expose
    @SerializedName("can_swipe")
    private boolean canSwipe;

    /**
     * Raw int with no boolean helper; 0 when the key is absent.
     */
    @Expose
    @SerializedName("did_answer_yes")
    private int didAnswerYes;

    /**
     * No default: stays null when absent, which isPromoted treats as false.
     */
    @Expose
    @SerializedName("promoted")
    private Integer promoted;

    @Expose
    @SerializedName("default_meeting_location")
    private String defaultMeetingLocation;

    @Expose
    @SerializedName("default_meeting_location_external_location_id")
    private String defaultMeetingLocationExternalId;

    @Expose
    @SerializedName("default_meeting_locations")
    private List<DefaultMeetingLocation> defaultMeetingLocations;

    @Expose
    @SerializedName("groups")
    private List<ThingGroup> groups;

    @Expose
    @SerializedName("sessions")
    private SpeakerSessions sessions;

    /**
     * These collections have no default, so each is null when its key is absent and callers must
     * check before iterating.
     */
    @Expose
    @SerializedName("relationships")
    private ArrayList<Relationship> relationships;

    @Expose
    @SerializedName("common_containers")
    private ArrayList<CommonContainer> commonContainers;

    @Expose
    @SerializedName("common_connections")
    private ArrayList<CommonConnection> commonConnections;

    @Expose
    @SerializedName("extra_info")
    private ExtraInfo extraInfo;

    /**
     * No Gson annotations; stays null until setRtms is called.
     */
    private ArrayList<Rtm> rtms;

    /**
     * Like rtms, these three are set only through their setters and are null before that.
     */
    private Connection connectionWithUser;

    private Meeting meetingWithUser;

    private ArrayList<Meeting> meetingsWithThisUser;

    /**
     * Returns the boxed id, which can be null; unboxing it without a check throws
     * NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getLocation() {
        return location;
    }

    public String getSummary() {
        return summary;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public UserJobIndustry getJobIndustry() {
        return jobIndustry;
    }

    public String getProfileCategory() {
        return profileCategory;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getTypeKeyTranslation() {
        return typeKeyTranslation;
    }

    public Float getRtmScore() {
        return rtmScore;
    }

    public Integer getCanMeet() {
        return canMeet;
    }

    public boolean isCanSwipe() {
        return canSwipe;
    }

    public int getDidAnswerYes() {
        return didAnswerYes;
    }

    public String getDefaultMeetingLocation() {
        return defaultMeetingLocation;
    }

    public String getDefaultMeetingLocationExternalId() {
        return defaultMeetingLocationExternalId;
    }

    public List<DefaultMeetingLocation> getDefaultMeetingLocations() {
        return defaultMeetingLocations;
    }

    public List<ThingGroup> getGroups() {
        return groups;
    }

    public SpeakerSessions getSessions() {
        return sessions;
    }

    public ArrayList<Relationship> getRelationships() {
        return relationships;
    }

    public ArrayList<CommonContainer> getCommonContainers() {
        return commonContainers;
    }

    public ArrayList<CommonConnection> getCommonConnections() {
        return commonConnections;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public ArrayList<Rtm> getRtms() {
        return rtms;
    }

    /**
     * Stores the given list reference itself, so the caller and this object share one list.
     */
    public void setRtms(ArrayList<Rtm> rtms) {
        this.rtms = rtms;
    }

    public Connection getConnectionWithUser() {
        return connectionWithUser;
    }

    public void setConnectionWithUser(Connection connectionWithUser) {
        this.connectionWithUser = connectionWithUser;
    }

    public Meeting getMeetingWithUser() {
        return meetingWithUser;
    }

    public void setMeetingWithUser(Meeting meetingWithUser) {
        this.meetingWithUser = meetingWithUser;
    }

    public ArrayList<Meeting> getMeetingsWithThisUser() {
        return meetingsWithThisUser;
    }

    public void setMeetingsWithThisUser(ArrayList<Meeting> meetingsWithThisUser) {
        this.meetingsWithThisUser = meetingsWithThisUser;
    }

    /**
     * Takes a primitive int, so it can store a new id but can never clear the id back to null.
     */
    public void setId(int id) {
        this.id = id;
    }

    public boolean isCanMeet() {
        // Null-safe: null and 0 give false and only 1 gives true, so a canMeet of 2 also gives
        // false.
        return canMeet != null && canMeet == 1;
    }

    public boolean isPromoted() {
        // Uses the same rule as isCanMeet, applied to promoted.
        return promoted != null && promoted == 1;
    }

    public boolean isUser() {
        // The literal is compared first, so a null typeKey gives false rather than throwing.
        return "user".equals(typeKey);
    }

    /**
     * Must stay Serializable, because Java serialization of a User with a non-null extraInfo
     * writes this object too.
     */
    public static class ExtraInfo implements Serializable {

        /**
         * Each link is a nullable string kept as sent; nothing here checks its format.
         */
        @Expose
        @SerializedName("website")
        private String website;

        @Expose
        @SerializedName("linkedin")
        private String linkedin;

        @Expose
        @SerializedName("twitter")
        private String twitter;

        @Expose
        @SerializedName("facebook")
        private String facebook;

        public String getWebsite() {
            return website;
        }

        public String getLinkedin() {
            return linkedin;
        }

        public String getTwitter() {
            return twitter;
        }

        public String getFacebook() {
            return facebook;
        }
    }
}
