/*
 * Gson model holding one position's summary text, read only through its getter and serializable
 * with Java serialization.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Position implements Serializable {

    @Expose
    @SerializedName("summary")
    private String summary;

    public String getSummary() {
        return summary;
    }
}
