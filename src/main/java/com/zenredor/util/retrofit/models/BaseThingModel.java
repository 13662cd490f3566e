/*
 * Envelope whose "data" value is read as a single User object.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

public class BaseThingModel {

    @SerializedName("data")
    public User data;
}
