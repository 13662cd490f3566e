/*
 * Generic envelope that reads a JSON "data" value as a single T.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

public class BaseModel<T> {

    @SerializedName("data")
    public T data;
}
