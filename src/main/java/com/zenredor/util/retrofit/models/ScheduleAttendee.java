/*
 * Gson model of one attendee that ScheduleItem reads: it matches the id against a user id ignoring
 * case, then reads seen and feedback from the matching attendee. Feedback is the only field with a
 * setter, so the others stay as parsed.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One attendee of a meeting or schedule item, with the feedback that attendee gave.
 */
public class ScheduleAttendee implements Serializable {

    /**
     * Must be non-null for ScheduleItem's lookups, which call equalsIgnoreCase on it.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    @Expose
    @SerializedName("company_name")
    private String companyName;

    @Expose
    @SerializedName("headline")
    private String headline;

    @Expose
    @SerializedName("type_id")
    private String typeId;

    /**
     * Primitive, so an attendee whose JSON lacks seen reads as not seen.
     */
    @Expose
    @SerializedName("seen")
    private boolean seen;

    /**
     * Boxed so that a missing rating can be null; ScheduleItem.getFeedback maps that null to -1.
     */
    @Expose
    @SerializedName("feedback")
    private Integer feedback;

    /**
     * Ids and texts are kept as two separate lists, and nothing here links one list to the other.
     */
    @Expose
    @SerializedName("extended_feedback_ids")
    private List<Integer> extendedFeedbackIdsList;

    @Expose
    @SerializedName("extended_feedback")
    private List<String> extendedFeedbackStringList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getTypeId() {
        return typeId;
    }

    public boolean isSeen() {
        return seen;
    }

    public Integer getFeedback() {
        return feedback;
    }

    public void setFeedback(Integer feedback) {
        this.feedback = feedback;
    }

    public List<Integer> getExtendedFeedbackIdsList() {
        return extendedFeedbackIdsList;
    }

    public List<String> getExtendedFeedbackStringList() {
        return extendedFeedbackStringList;
    }
}
