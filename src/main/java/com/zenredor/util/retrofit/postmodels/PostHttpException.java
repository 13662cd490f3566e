package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

/**
 * JSON error body of a failed call; only its message is read.
 */
public class PostHttpException {

    @SerializedName("message")
    String message;

    public String getMessage() {
        return message;
    }
}
