/*
 * Envelope whose "data" array is read as a list of User objects.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BaseThingCardModel {

    @SerializedName("data")
    public ArrayList<User> data;
}
