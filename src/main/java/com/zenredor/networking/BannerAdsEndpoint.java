/*
 * Fetches the banner ads for the user's current container and reports ad clicks, both as
 * asynchronous Retrofit calls. Each method returns false without sending anything when App.data
 * has no container, and true once the request is queued, so true does not mean the call succeeded.
 * Fetched ads are stored in App.data under the container id. A failed fetch posts
 * ApiCallFailedEvent tagged with TAG_GET_CONTAINER_ADS_CALL. Click logging reports nothing back to
 * callers.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BannerAdInfo;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.MessageReturn;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerAdsEndpoint {

	public static final String TAG_GET_CONTAINER_ADS_CALL = "TAG_GET_CONTAINER_ADS_CALL";

	public static boolean getContainerAds() {
		if (App.data.getContainer() == null) {
			return false;
		}

		// Captured before sending, so the ads are filed under the container that was current when
		// the request left, even if the current container changes before the callback runs.
		final int containerId = App.data.getUser().getCurrentContainerId();

		RetrofitApi.getInstance().getApiInterface().getContainerAds(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseArrayModel<BannerAdInfo>>() {
			@Override
			public void onResponse(Call<BaseArrayModel<BannerAdInfo>> call, Response<BaseArrayModel<BannerAdInfo>> response) {
				// A non-2xx status lands here; transport errors such as a lost connection go to
				// onFailure instead, and both post the same failure tag.
				if (response.isSuccessful()) {
					App.data.setContainerAds(containerId, response.body().data);
				} else {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTAINER_ADS_CALL));
				}
			}

			@Override
			public void onFailure(Call<BaseArrayModel<BannerAdInfo>> call, Throwable t) {
				t.printStackTrace();
				EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTAINER_ADS_CALL));
			}
		});

		return true;
	}

	public static boolean logAdClick(final String adId, final String directPath, final String screenName) {
		if (App.data.getContainer() == null) {
			return false;
		}

		RetrofitApi.getInstance().getApiInterface().postBannerAdClick(App.data.getUser().getCurrentContainerId(), adId, App.getCurrentUserId(), directPath,
				screenName
		).enqueue(new Callback<BaseModel<MessageReturn>>() {
			@Override public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
				// The outcome is ignored, so click logging is fire and forget.
				response.isSuccessful();
			}

			@Override
			public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
				t.printStackTrace();
			}
		});

		return true;
	}

}
