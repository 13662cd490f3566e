/*
 * Gson-mapped chat message whose setters let the app build one locally before any server reply.
 * Only senderId, message and loading can be read back.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One chat message. A message typed here is shown at once with id 0 until the list is reloaded.
 */
public class ChatMessage implements Serializable {

    /**
     * The id has no getter; an unset id is 0.
     */
    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("sender_id")
    private int senderId;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * The read state is an int from "is_read"; it can be set but has no getter.
     */
    @Expose
    @SerializedName("is_read")
    private int isRead;

    private boolean loading;

    public void setId(long id) {
        this.id = id;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
