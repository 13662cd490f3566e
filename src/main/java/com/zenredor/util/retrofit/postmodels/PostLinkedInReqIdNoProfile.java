/*
 * Request body pairing a registration ID with a login service name under "registration_id" and
 * "login_service". Unlike PostLinkedinReqId, it carries no profile field.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostLinkedInReqIdNoProfile {

    @SerializedName("registration_id")
    String registration_id;

    @SerializedName("login_service")
    String login_service;

    public PostLinkedInReqIdNoProfile(String registration_id, String login_service) {
        this.registration_id = registration_id;
        this.login_service = login_service;
    }
}
