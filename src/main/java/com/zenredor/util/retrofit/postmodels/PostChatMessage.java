/*
 * Request body for one chat message: a numeric receiver user ID and the message text, each under
 * its own serialized key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostChatMessage {

    @SerializedName("reciever_user_id")
    long reciever_user_id;

    @SerializedName("message")
    String message;

    public PostChatMessage (long reciever_user_id, String message) {
        this.reciever_user_id = reciever_user_id;
        this.message = message;
    }
}
