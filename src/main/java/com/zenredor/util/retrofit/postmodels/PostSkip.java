/*
 * Request body carrying one registration ID under "registration_id", the same shape as
 * PostRegistrationId.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostSkip {

    @SerializedName("registration_id")
    String registration_id;

    public PostSkip(String registration_id) {
        this.registration_id = registration_id;
    }
}
