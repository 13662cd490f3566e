/*
 * Request body carrying one token string under the "token" key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostSSOLoginNew {

    @SerializedName("token")
    String token;

    public PostSSOLoginNew(String token) {
        this.token = token;
    }
}
