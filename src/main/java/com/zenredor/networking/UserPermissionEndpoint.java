/*
 * Fetches the app's permissions from the server and broadcasts the result as an
 * ApplicationPermissions event, so the response model doubles as the event type.
 */
package com.zenredor.networking;

import com.zenredor.eventbus.userfeed.ApplicationPermissions;
import com.zenredor.util.retrofit.RetrofitApi;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserPermissionEndpoint {

    public static void getChatPermissions(){
        RetrofitApi.getInstance().getApiInterface().getPermissions().enqueue(new Callback<ApplicationPermissions>() {
            @Override
            public void onResponse(Call<ApplicationPermissions> call, Response<ApplicationPermissions> response) {
                // On success the event carries true and the body's data. A non-success status and
                // a network failure both post false with null data, so subscribers must check the
                // flag before reading the data.
                if(response.isSuccessful()){
                    EventBus.getDefault().post(new ApplicationPermissions(true, response.body().getData()));
                }else{
                    EventBus.getDefault().post(new ApplicationPermissions(false, null));
                }
            }

            @Override
            public void onFailure(Call<ApplicationPermissions> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApplicationPermissions(false, null));
            }
        });
    }
}
