/*
 * Submits like, dislike or didn't-happen ratings for meetings or sessions, and loads the extended
 * feedback choices. The three sendRating helpers only pick the endpoint from isMeeting and set the
 * numeric value, then delegate to sendMeetingRating or sendSessionRating. A rejected rating posts
 * RatingFailedEvent, while a transport failure posts ApiCallFailedEvent tagged TAG_SAVE_RATING, so
 * subscribers must listen for both to catch every failed rating.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.RatingFailedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.feedback.ExtendedFeedbackItemsLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BodyFeedback;
import com.zenredor.util.retrofit.models.ExtendedFeedbackItem;
import com.zenredor.util.retrofit.models.MessageReturn;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingsEndpoint {

    /**
     * Numeric rating values sent in BodyFeedback and echoed in RatingSavedEvent: like is 2,
     * dislike is 1 and meeting didn't happen is 0.
     */
    public static final int RATING_VALUE_LIKE                      = 2;
    public static final int RATING_VALUE_DISLIKE                   = 1;
    public static final int RATING_VALUE_MEETING_DIDNT_HAPPEN      = 0;

    public static final String TAG_SAVE_RATING            = "TAG_SAVE_RATING";
    public static final String TAG_GET_EXTENDED_FEEDBACK_ITEMS = "TAG_GET_EXTENDED_FEEDBACK_ITEMS";

    /**
     * Meetings are rated with an empty feedback id list, sessions with no list at all. For
     * example, sendRatingLiked("m1", true) ends up as sendMeetingRating("m1", 2, []).
     */
    public static void sendRatingLiked(String id, boolean isMeeting) {
        if (isMeeting)
            sendMeetingRating(id, RATING_VALUE_LIKE, Collections.emptyList());
        else // send session rating
            sendSessionRating(id, RATING_VALUE_LIKE);
    }

    public static void sendRatingDisliked(String id, boolean isMeeting) {
        if (isMeeting)
            sendMeetingRating(id, RATING_VALUE_DISLIKE, Collections.emptyList());
        else // send session rating
            sendSessionRating(id, RATING_VALUE_DISLIKE);
    }
    public static void sendRatingMeetingDidntHappen(String id, boolean isMeeting) {
        if (isMeeting)
            sendMeetingRating(id, RATING_VALUE_MEETING_DIDNT_HAPPEN, Collections.emptyList());
        else // send session rating
            sendSessionRating(id, RATING_VALUE_MEETING_DIDNT_HAPPEN);
    }

    /**
     * Rates a meeting for the current user with optional feedback item ids. ratingValue is
     * captured by the callback and put into RatingSavedEvent, so subscribers can tell which rating
     * was stored.
     */
    public static void sendMeetingRating(String meetingId, final int ratingValue, List<Integer> feedbackIds) {
        if(App.data.getUser() == null)
            return;
        Call<BaseModel<MessageReturn>> call = RetrofitApi.getInstance().getApiInterface().sendMeetingRating(meetingId, App.getCurrentUserId(), new BodyFeedback(ratingValue, feedbackIds));
        call.enqueue(new Callback<BaseModel<MessageReturn>>() {

            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                // Any non-2xx reply, such as 400 or 500, lands in the else branch as
                // RatingFailedEvent, which carries no status or tag.
                if(response.isSuccessful())
                    EventBus.getDefault().post(new RatingSavedEvent(ratingValue));
                else
                    EventBus.getDefault().post(new RatingFailedEvent());
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SAVE_RATING));
            }
        });
    }

    /**
     * Follows the same flow for a session id (matchId), but BodyFeedback gets null instead of a
     * feedback list, so no feedback items are attached to a session rating.
     */
    public static void sendSessionRating(String matchId, final int ratingValue) {
        if(App.data.getUser() == null)
            return;
        Call<BaseModel<MessageReturn>> call = RetrofitApi.getInstance().getApiInterface().sendSessionRating(matchId, App.getCurrentUserId(), new BodyFeedback(ratingValue, null));
        call.enqueue(new Callback<BaseModel<MessageReturn>>() {

            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if(response.isSuccessful())
                    EventBus.getDefault().post(new RatingSavedEvent(ratingValue));
                else
                    EventBus.getDefault().post(new RatingFailedEvent());
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SAVE_RATING));
            }
        });
    }

    /**
     * Loads feedback items for the user's current container and type plus the given container ids.
     * The type id is sent as text, so 3 becomes "3". Results go straight to subscribers in
     * ExtendedFeedbackItemsLoadedEvent and nothing is cached.
     */
    public static void getExtendedFeedbackItems(Collection<String> containerIds) {
        if(App.data.getUser() == null)
            return;
        Call<BaseArrayModel<ExtendedFeedbackItem>> call = RetrofitApi.getInstance().getApiInterface().getExtendedFeedbackItems(App.data.getUser().getCurrentContainerId(), String.valueOf(App.data.getUser().getTypeId()), containerIds);
        call.enqueue(new Callback<BaseArrayModel<ExtendedFeedbackItem>>() {

            @Override
            public void onResponse(Call<BaseArrayModel<ExtendedFeedbackItem>> call, Response<BaseArrayModel<ExtendedFeedbackItem>> response) {
                if(response.isSuccessful())
                    EventBus.getDefault().post(new ExtendedFeedbackItemsLoadedEvent(response.body().data));
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_EXTENDED_FEEDBACK_ITEMS));
            }

            @Override
            public void onFailure(Call<BaseArrayModel<ExtendedFeedbackItem>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_EXTENDED_FEEDBACK_ITEMS));
            }
        });
    }

}
