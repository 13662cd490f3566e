/*
 * Request body with the same six keys as PostMeeting: location, slot, message, organizer, attendee
 * IDs and container.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostMeetingReschedule {

    @SerializedName("location_id")
    long location_id;

    @SerializedName("slot_id")
    long slot_id;

    @SerializedName("message")
    String message;

    @SerializedName("organizer_id")
    long organizer_id;

    @SerializedName("attendee_ids")
    List<Long> attendee_ids;

    @SerializedName("container_id")
    long container_id;

    /**
     * The argument order differs from PostMeeting's constructor: location and slot come first and
     * container comes last. Because all of these IDs are longs, passing them in PostMeeting's
     * order still compiles but fills the wrong keys.
     */
    public PostMeetingReschedule(long location_id, long slot_id, String message, long organizer_id, List<Long> attendee_ids, long container_id) {
        this.location_id = location_id;
        this.slot_id = slot_id;
        this.message = message;
        this.organizer_id = organizer_id;
        this.attendee_ids = attendee_ids;
        this.container_id = container_id;
    }
}
