/*
 * Sends a new phone number for the logged-in user. On success it replaces the app's user with the
 * copy the server returns, then posts ProfilePhoneNumberUpdatedEvent. Failures post
 * ApiCallFailedEvent tagged TAG_UPDATE_PHONE_NUMBER.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ProfilePhoneNumberUpdatedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostPhoneNumber;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileEndpoint {

    public static final String TAG_GET_THING_CONTACT_INFO    = "TAG_GET_THING_CONTACT_INFO";
    public static final String TAG_UPDATE_PHONE_NUMBER       = "TAG_UPDATE_PHONE_NUMBER";

    /**
     * Returns without a request unless both a user and a container are loaded. The request body
     * holds only the number, and no user id is passed in the call.
     */
    public static void updatePhoneNumber(String phoneNumber) {
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return;
        Call<BaseModel<UserLogged>> call = RetrofitApi.getInstance().getApiInterface().updatePhoneNumber(new PostPhoneNumber(phoneNumber));
        call.enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if(response.isSuccessful()) {
                    // setUser runs before the event is posted, so subscribers that read the user
                    // see the updated phone number.
                    App.getInstance().setUser(response.body().data);
                    EventBus.getDefault().post(new ProfilePhoneNumberUpdatedEvent());
                }
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_UPDATE_PHONE_NUMBER));
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_UPDATE_PHONE_NUMBER));
            }
        });
    }

}
