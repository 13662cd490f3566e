/*
 * Request body for a meeting: container, location, organizer and slot IDs, a list of attendee IDs
 * and a message.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostMeeting {

    @SerializedName("container_id")
    long container_id;

    @SerializedName("location_id")
    long location_id;

    @SerializedName("organizer_id")
    long organizer_id;

    @SerializedName("slot_id")
    long slot_id;

    @SerializedName("attendee_ids")
    List<Long> attendee_ids;

    @SerializedName("message")
    String message;

    /**
     * The constructor takes attendee_ids before slot_id, unlike the field order. The list is
     * stored as given.
     */
    public PostMeeting(long container_id, long location_id, long organizer_id, List<Long> attendee_ids, long slot_id, String message) {
        this.container_id = container_id;
        this.location_id = location_id;
        this.organizer_id = organizer_id;
        this.slot_id = slot_id;
        this.attendee_ids = attendee_ids;
        this.message = message;
    }
}
