/*
 * Holds one action string, which Gson reads from the JSON key "action".
 */
package com.zenredor.eventbus.userfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Permissions {

    @Expose
    @SerializedName("action")
    private String action;

    public String getAction() {
        return action;
    }
}
