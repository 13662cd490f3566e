/*
 * Gson-mapped notification in which every field is read-only except actionFlag, whose setter lets
 * the app mark the entry locally. action names what the notification triggers, and
 * action_parameters holds its string arguments, which getActionParam reads one at a time.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of the user's notification list. date_created is in seconds and also identifies
 * the notification when its action is posted back.
 */
public class Notification implements Serializable {

    @Expose
    @SerializedName("date_created")
    private long dateCreated;

    @Expose
    @SerializedName("broadcast_id")
    private String broadcastId;

    /**
     * The container id arrives here as a string, unlike the int id used in Container.
     */
    @Expose
    @SerializedName("container_id")
    private String containerId;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("action")
    private String action;

    /**
     * Null when the key is missing; getActionParam handles that case.
     */
    @Expose
    @SerializedName("action_parameters")
    private Map<String,String> actionParameters;

    /**
     * False when the key is missing; it is the only field with a setter.
     */
    @Expose
    @SerializedName("action_flag")
    private boolean actionFlag;

    public long getDateCreated() {
        return dateCreated;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getReason() {
        return reason;
    }

    public String getAction() {
        return action;
    }

    public Map<String,String> getActionParameters() {
        return actionParameters;
    }

    public boolean isActionFlag() {
        return actionFlag;
    }

    public void setActionFlag(boolean actionFlag) {
        this.actionFlag = actionFlag;
    }

    /**
     * One action parameter (for example "thing_id" or "meeting_id"), or null when absent.
     */
    public String getActionParam(String key) {
        // Returns null both when the map is missing and when the key is not in it, so the two
        // cases look the same. For example, with {"thing_id":"42"}, the key "meeting_id" gives
        // null and "thing_id" gives "42".
        return actionParameters == null ? null : actionParameters.get(key);
    }
}
