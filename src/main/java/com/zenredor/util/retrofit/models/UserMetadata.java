/*
 * Gson model with one value read from the camel-case key clickToConnectId, unlike the snake-case
 * keys of the models beside it.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserMetadata {

    @Expose
    @SerializedName("clickToConnectId")
    private String clickToConnectId;

    public String getClickToConnectId() {
        return clickToConnectId;
    }

    public void setClickToConnectId(String clickToConnectId) {
        this.clickToConnectId = clickToConnectId;
    }
}
