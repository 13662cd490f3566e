/*
 * Request body combining a registration ID, a LinkedIn profile and a login service name. It
 * carries the same keys as PostLinkedIn plus "registration_id", and the constructor takes its
 * arguments in field order.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostLinkedinReqId {

    @SerializedName("registration_id")
    String registration_id;

    @SerializedName("linkedin_profile")
    String linkedin_profile;

    @SerializedName("login_service")
    String login_service;


    public PostLinkedinReqId(String registration_id, String linkedin_profile, String login_service) {
        this.registration_id = registration_id;
        this.linkedin_profile = linkedin_profile;
        this.login_service = login_service;
    }
}
