/*
 * Fetches the hosted-buyer state of the current user in the current container, stores it in the
 * shared app data and posts HostedBuyerInfoLoaded. An HTTP error, a null body or a network failure
 * posts ApiCallFailedEvent with this class's tag instead. It returns false without a request when
 * no user or container is loaded, and true once the request is enqueued.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.hostedbuyer.HostedBuyerInfoLoaded;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HostedBuyerEndpoint
{
    public static final String TAG_HOSTED_BUYER_CALL = "TAG_HOSTED_BUYER_CALL";

    public static boolean checkHostedBuyerStatus()
    {
        if (App.data.getUser() == null || App.data.getContainer() == null)
        {
            return false;
        }

        // The container id comes from the user object, while the user id comes from
        // App.getCurrentUserId.
        Call<BaseModel<HostedBuyerInfo>> call = RetrofitApi.getInstance().getApiInterface()
                .getHostedBuyerState(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId());

        call.enqueue(new Callback<BaseModel<HostedBuyerInfo>>()
        {
            @Override
            public void onResponse(Call<BaseModel<HostedBuyerInfo>> call, Response<BaseModel<HostedBuyerInfo>> response)
            {
                if (response.isSuccessful() && response.body() != null)
                {
                    // The data field is stored as received and may be null; the loaded event is
                    // posted either way.
                    App.data.setHostedBuyerInfo(response.body().data);
                    EventBus.getDefault().post(new HostedBuyerInfoLoaded());
                }
                else
                {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_HOSTED_BUYER_CALL));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<HostedBuyerInfo>> call, Throwable t)
            {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_HOSTED_BUYER_CALL));
            }
        });

        return true;
    }
}
