/*
 * Immutable request body carrying a code and a redirect URI, serialized under code and
 * redirect_uri, with no getters.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostLinkedInToken {
    @SerializedName("code")
    private String code;
    @SerializedName("redirect_uri")
    private String redirectUri;

    public PostLinkedInToken(String code, String redirectUri) {
        this.code = code;
        this.redirectUri = redirectUri;
    }
}
