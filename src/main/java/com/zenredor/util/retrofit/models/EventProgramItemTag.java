/*
 * Gson-mapped, read-only tag of a program item: a display "tag" and a "tag_key", each null when
 * its key is missing.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventProgramItemTag implements Serializable {

    @Expose
    @SerializedName("tag")
    private String tag;

    @Expose
    @SerializedName("tag_key")
    private String tagKey;

    public String getTag() {
        return tag;
    }

    public String getTagKey() {
        return tagKey;
    }
}
