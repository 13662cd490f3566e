/*
 * Request body holding one registration ID under the "registration_id" key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostRegistrationId {

    @SerializedName("registration_id")
    String registration_id;

    public PostRegistrationId(String registration_id) {
        this.registration_id = registration_id;
    }
}
