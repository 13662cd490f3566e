/*
 * One entry of a chat list as read from JSON: a name, a picture URL, the last message text with
 * its date and read flag, the id of the related thing, and a count of new messages.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatItem implements Serializable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("picture_url")
    @Expose
    private String pictureUrl;

    @SerializedName("last_message")
    @Expose
    private String lastMessage;

    /**
     * Kept as the raw integer from "last_message_date"; nothing here turns it into a date, and it
     * is null when the key is absent.
     */
    @SerializedName("last_message_date")
    @Expose
    private Integer lastMessageDate;

    /**
     * An Integer rather than a boolean, so callers compare it with a number themselves; null when
     * absent.
     */
    @SerializedName("last_message_is_read")
    @Expose
    private Integer lastMessageIsRead;

    @SerializedName("thing_id")
    @Expose
    private Integer thingId;

    /**
     * Unboxing this when the key was missing throws NullPointerException, so callers check for
     * null first.
     */
    @SerializedName("new_messages_count")
    @Expose
    private Integer newMessagesCount;

    /**
     * Empty constructor for Gson and for building an item through its setters.
     */
    public ChatItem() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Integer getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Integer lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public Integer getLastMessageIsRead() {
        return lastMessageIsRead;
    }

    public void setLastMessageIsRead(Integer lastMessageIsRead) {
        this.lastMessageIsRead = lastMessageIsRead;
    }

    public Integer getThingId() {
        return thingId;
    }

    public void setThingId(Integer thingId) {
        this.thingId = thingId;
    }

    public Integer getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(Integer newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

}
