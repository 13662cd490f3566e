/*
 * Receives a login response from Gson: the "user_token" string goes into accessToken and
 * "first_login" goes into a flag.
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyResponseNewLogin {

    @SerializedName("user_token")
    @Expose
    private String accessToken;
    /**
     * This is a primitive, so a response without "first_login" leaves it false.
     */
    @SerializedName("first_login")
    @Expose
   private boolean firstLogin;

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }
}
