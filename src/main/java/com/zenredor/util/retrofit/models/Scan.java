/*
 * Mutable Gson model in which every field is a nullable reference with a getter and a setter, so
 * app code can build a scan and complete it later as well as read one from JSON.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A badge scan: the scanned id and, once the server resolved it, the person behind it.
 */
public class Scan implements Serializable {

    /**
     * Kept as a string exactly as received; no format is checked here.
     */
    @Expose
    @SerializedName("scan_id")
    private String scanId;

    /**
     * Boxed so that a scan without a person keeps null rather than 0; unboxing it without a check
     * throws NullPointerException.
     */
    @Expose
    @SerializedName("thing_id")
    private Integer thingId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("headline")
    private String headline;

    @Expose
    @SerializedName("profile_image_url")
    private String profileImageUrl;

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public Integer getThingId() {
        return thingId;
    }

    public void setThingId(Integer thingId) {
        this.thingId = thingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
