/*
 * Immutable request body: the constructor fixes all four values, Gson serializes them under
 * snake_case keys, and there are no getters or setters.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

/**
 * Profile fields taken over from a social network profile.
 */
public class PostUpdateProfile {

    @SerializedName("first_name")
    String first_name;

    @SerializedName("last_name")
    String last_name;

    /**
     * The name is passed in separately rather than built from the first and last names.
     */
    @SerializedName("name")
    String name;

    @SerializedName("picture_url")
    String picture_url;

    public PostUpdateProfile(String first_name, String last_name, String name, String picture_url) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.name = name;
        this.picture_url = picture_url;
    }
}
