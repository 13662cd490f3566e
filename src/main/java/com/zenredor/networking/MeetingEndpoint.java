/*
 * Resolves an app meeting id into a virtual meeting id and URL, and posts them in
 * VirtualMeetingInfoLoadedEvent together with the original id, so subscribers can match a response
 * to their request. Nothing is stored in app data. It returns without a request or event when no
 * user is loaded. An unsuccessful HTTP status or a network failure posts ApiCallFailedEvent with
 * this class's tag.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.VirtualMeetingInfoLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.VirtualMeetingInfo;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingEndpoint
{
    public static final String TAG_GET_VIRTUAL_MEETING_INFO = "TAG_GET_VIRTUAL_MEETING_INFO";

    /**
     * meetingId is final because the callback echoes it back in the event.
     */
    public static void getVirtualMeetingInfo(final String meetingId)
    {
        if (App.data.getUser() == null)
        {
            return;
        }

        Call<BaseModel<VirtualMeetingInfo>> call = RetrofitApi.getInstance().getApiInterface().getVirtualMeetingInfo(meetingId);

        call.enqueue(new Callback<BaseModel<VirtualMeetingInfo>>()
        {
            @Override
            public void onResponse(Call<BaseModel<VirtualMeetingInfo>> call, Response<BaseModel<VirtualMeetingInfo>> response)
            {
                // Only isSuccessful is checked before the body's data is read.
                if (response.isSuccessful())
                {
                    EventBus.getDefault().post(
                        new VirtualMeetingInfoLoadedEvent(
                            meetingId,
                            response.body().data.getVirtualMeetingId(),
                            response.body().data.getVirtualMeetingUrl()));
                }
                else
                {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_VIRTUAL_MEETING_INFO));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<VirtualMeetingInfo>> call, Throwable t)
            {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_VIRTUAL_MEETING_INFO));
            }
        });
    }
}
