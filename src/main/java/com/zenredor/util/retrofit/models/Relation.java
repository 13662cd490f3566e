/*
 * Read-only Gson model of one related thing that maps snake_case JSON keys onto fields;
 * Relationship keeps these in its relations list.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Relation implements Serializable {

    /**
     * Primitive int, so a missing to_thing_id reads as 0 rather than null.
     */
    @Expose
    @SerializedName("to_thing_id")
    private int toThingId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("headline")
    private String headline;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    public int getToThingId() {
        return toThingId;
    }

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
