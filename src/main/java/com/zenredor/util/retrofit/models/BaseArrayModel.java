/*
 * Generic envelope that reads a JSON "data" array into a list of T.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BaseArrayModel<T> {

    @SerializedName("data")
    public ArrayList<T> data;
}
