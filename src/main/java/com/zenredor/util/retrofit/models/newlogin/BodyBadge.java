/*
 * Carries one registration ID, which Gson writes under the JSON key "registration_id". The
 * constructor sets it and the getter only reads it.
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyBadge {

    @SerializedName("registration_id")
    @Expose
    private String registrationId;

    public BodyBadge(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
