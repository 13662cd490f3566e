/*
 * Gson model of the signed-in user, read through getters. Ids and counters are primitive ints, so
 * absent keys read as 0 and are never null. Only the current container id and the unread count
 * have plain setters. The action-needed count changes only through a decrement that stops at zero.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the login and profile calls return it.
 */
public class UserLogged implements Serializable {

    /**
     * Primitive id, 0 if the response lacks it.
     */
    @Expose
    @SerializedName("id")
    private int id;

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
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    @Expose
    @SerializedName("headline")
    private String headline;

    @Expose
    @SerializedName("job_title")
    private String jobTitle;

    @Expose
    @SerializedName("company_name")
    private String companyName;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("summary")
    private String summary;

    /**
     * Initialized empty, so a response without positions yields an empty list; an explicit JSON
     * null still replaces it with null.
     */
    @Expose
    @SerializedName("positions")
    private List<Position> positions = new ArrayList<>();

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    /**
     * Only a getter exists, so the token cannot be changed on this object after parsing.
     */
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("registration_id")
    private String registrationId;

    /**
     * The container and type ids are primitive, so an absent key and a real 0 look the same.
     */
    @Expose
    @SerializedName("current_container_id")
    private int currentContainerId;

    @Expose
    @SerializedName("last_community_swiped_id")
    private int lastCommunitySwipedId;

    @Expose
    @SerializedName("type_id")
    private int typeId;

    /**
     * setUnreadMessagesCount overwrites this value whole and accepts any number with no clamping,
     * unlike the action-needed counter.
     */
    @Expose
    @SerializedName("unread_messages_count")
    private int unreadMessagesCount;

    @Expose
    @SerializedName("action_needed_meetings")
    private int actionNeededMeetings;

    /**
     * Nested object, null when the key is absent.
     */
    @Expose
    @SerializedName("metadata")
    private UserMetadata metadata;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getLocation() {
        return location;
    }

    public String getSummary() {
        return summary;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public int getCurrentContainerId() {
        return currentContainerId;
    }

    public void setCurrentContainerId(int currentContainerId) {
        this.currentContainerId = currentContainerId;
    }

    public int getLastCommunitySwipedId() {
        return lastCommunitySwipedId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public int getActionNeededMeetings() {
        return actionNeededMeetings;
    }

    public UserMetadata getMetadata() {
        return metadata;
    }

    /**
     * Counts one meeting as handled and returns how many still need an action.
     */
    public int setActionNeededMeetingsMinusOne() {
        // Decrements only above zero: starting from 2, two calls return 1 and then 0, and any
        // further calls keep returning 0.
        if (actionNeededMeetings > 0) {
            actionNeededMeetings--;
        }
        // Returns the value after the change, so the caller gets the new count from the same call.
        return actionNeededMeetings;
    }
}
