/*
 * Serializable Gson model of one translated text set for a tutorial card, holding the card's id, a
 * location_code, name, subheader, headline, summary and creation value. The text parts are strings
 * except summary, which is typed Object so that any JSON value can be stored. The numbers are
 * boxed Integers that stay null when their key is missing.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TutorialTranslation implements Serializable {

    @Expose
    @SerializedName("tutorial_card_id")
    private Integer tutorialCardId;
    @Expose
    @SerializedName("location_code")
    private String locationCode;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("subheader")
    private String subheader;
    @Expose
    @SerializedName("headline")
    private String headline;
    /**
     * With an Object field, Gson yields a String for JSON text, a Double for a number, and map or
     * list types for objects and arrays.
     */
    @Expose
    @SerializedName("summary")
    private Object summary;
    @Expose
    @SerializedName("date_created")
    private Integer dateCreated;

    /**
     * 
     * @return
     *     The tutorialCardId
     */
    public Integer getTutorialCardId() {
        return tutorialCardId;
    }

    /**
     * 
     * @param tutorialCardId
     *     The tutorial_card_id
     */
    public void setTutorialCardId(Integer tutorialCardId) {
        this.tutorialCardId = tutorialCardId;
    }

    /**
     * 
     * @return
     *     The locationCode
     */
    public String getLocationCode() {
        return locationCode;
    }

    /**
     * 
     * @param locationCode
     *     The location_code
     */
    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The subheader
     */
    public String getSubheader() {
        return subheader;
    }

    /**
     * 
     * @param subheader
     *     The subheader
     */
    public void setSubheader(String subheader) {
        this.subheader = subheader;
    }

    /**
     * 
     * @return
     *     The headline
     */
    public String getHeadline() {
        return headline;
    }

    /**
     * 
     * @param headline
     *     The headline
     */
    public void setHeadline(String headline) {
        this.headline = headline;
    }

    /**
     * 
     * @return
     *     The summary
     */
    public Object getSummary() {
        // Never returns null, because a missing summary becomes the empty string. A value that is
        // present keeps its runtime type, so a caller expecting text should use instanceof or
        // toString rather than a cast to String.
        return summary == null ? "" : summary;
    }

    /**
     * 
     * @param summary
     *     The summary
     */
    public void setSummary(Object summary) {
        // Accepts any object; getSummary returns it unchanged and only replaces null with the
        // empty string.
        this.summary = summary;
    }

    /**
     * 
     * @return
     *     The dateCreated
     */
    public Integer getDateCreated() {
        return dateCreated;
    }

    /**
     * 
     * @param dateCreated
     *     The date_created
     */
    public void setDateCreated(Integer dateCreated) {
        this.dateCreated = dateCreated;
    }

}
