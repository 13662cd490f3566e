/*
 * Sends a user's yes/no answers on items ("things") to the server and removes them again, scoped
 * to the user's current container. Each method first checks that both a user and a container are
 * loaded in App.data. If either is missing it returns false without a request; otherwise it
 * enqueues the call and returns true at once, which means only that a request was sent. Results
 * arrive later through EventBus, either as a success event carrying the thing id or as an
 * ApiCallFailedEvent tagged for posting or removing.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.swipe.SwipeRemovedEvent;
import com.zenredor.eventbus.swipe.SwipeSuccessfulEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.MessageReturn;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwipesEndpoint {

    /**
     * All four methods share these two tags, so a failure subscriber can tell a failed answer from
     * a failed removal but not which thing or answer kind failed.
     */
    public static final String TAG_POST_SWIPE = "TAG_POST_SWIPE";
    public static final String TAG_REMOVE_SWIPE = "TAG_REMOVE_SWIPE";

    /**
     * Records a "no" answer for thingId. Example: with a user loaded but App.data.getContainer()
     * null, it returns false and no request or event follows.
     */
    public static boolean swipeSkipped(final int thingId){
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return false;

        // The container id is taken from the user object, not from the container checked in the
        // guard above.
        RetrofitApi.getInstance().getApiInterface().postAnswer(App.data.getUser().getCurrentContainerId(), "no", thingId).enqueue(new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                if(response.isSuccessful())
                {
                    // The false flag marks this success as a skip, so one subscriber can handle
                    // both answer kinds.
                    EventBus.getDefault().post(new SwipeSuccessfulEvent(thingId, false));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
            }
        });
        return true;
    }

    /**
     * Same flow as swipeSkipped, but sends "yes" and its success event carries true.
     */
    public static boolean swipeInterested(final int thingId){
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return false;

        RetrofitApi.getInstance().getApiInterface().postAnswer(App.data.getUser().getCurrentContainerId(), "yes", thingId).enqueue(new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                if(response.isSuccessful())
                {
                    EventBus.getDefault().post(new SwipeSuccessfulEvent(thingId, true));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
            }
        });
        return true;
    }

    //Removing swipes
    public static boolean removeSkipSwipe(final int thingId){
        // Undoes a "no" answer; besides the container id, the request also sends the current user
        // id from App.
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return false;

        // Skips are cleared through removeSkippedSwipe, while interested answers use removeSwipe
        // below.
        RetrofitApi.getInstance().getApiInterface().removeSkippedSwipe(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId(), thingId).enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if(response.isSuccessful())
                {
                    // Both removal methods post the same SwipeRemovedEvent without the answer
                    // kind, so subscribers learn only which thing was cleared.
                    EventBus.getDefault().post(new SwipeRemovedEvent(thingId));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
            }
        });
        return true;
    }

    /**
     * Undoes a "yes" answer through removeSwipe; the guard, return value and events match
     * removeSkipSwipe.
     */
    public static boolean removeInterestedSwipe(final int thingId){
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return false;

        RetrofitApi.getInstance().getApiInterface().removeSwipe(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId(), thingId).enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if(response.isSuccessful())
                {
                    EventBus.getDefault().post(new SwipeRemovedEvent(thingId));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
            }
        });
        return true;
    }
}
