/*
 * Gson-mapped LinkedIn token reply holding the access token and the "expires_in" value; neither
 * field has @Expose.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LinkedInTokenInfo implements Serializable {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
