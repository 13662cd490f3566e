/*
 * Request body with a LinkedIn profile string and a login service name, written under
 * "linkedin_profile" and "login_service".
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostLinkedIn {

    @SerializedName("linkedin_profile")
    String linkedin_profile;

    @SerializedName("login_service")
    String login_service;

    public PostLinkedIn (String linkedin_profile, String login_service) {
        this.linkedin_profile = linkedin_profile;
        this.login_service = login_service;
    }
}
