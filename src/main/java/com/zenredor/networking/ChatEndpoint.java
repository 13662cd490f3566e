/*
 * A lazily created singleton that loads the messages of one chat thing by id. On success it stores
 * them in App.data under that id and then posts ChatMessagesLoadedEvent. Any other outcome posts
 * ApiCallFailedEvent tagged TAG_GET_CHAT_MESSAGES.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ChatMessagesLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.ChatMessage;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatEndpoint {

	public static final String TAG_GET_CHAT_MESSAGES = "TAG_GET_CHAT_MESSAGES";


	private static ChatEndpoint instance;

	private ChatEndpoint() {
	}

	public static ChatEndpoint getInstance() {
		if (instance == null) {
			instance = new ChatEndpoint();
		}
		return instance;
	}

	public void getChatMessages(final long chatThingId) {
		RetrofitApi.getInstance().getApiInterface().getChatMessagesCall(chatThingId).enqueue(new Callback<BaseArrayModel<ChatMessage>>() {
			@Override
			public void onResponse(Call<BaseArrayModel<ChatMessage>> call, Response<BaseArrayModel<ChatMessage>> response) {
				// Only exactly 200 is accepted; other 2xx codes such as 204 are treated as
				// failures even though isSuccessful would pass them.
				if (response.code() != 200) {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CHAT_MESSAGES));
					return;
				}

				// A 200 whose data list is null also counts as a failure, so stored messages are
				// never replaced with null.
				if (response.isSuccessful() && response.body().data != null) {
					App.data.putChatMessages(chatThingId, response.body().data);
					EventBus.getDefault().post(new ChatMessagesLoadedEvent());
				} else {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CHAT_MESSAGES));
				}
			}

			@Override
			public void onFailure(Call<BaseArrayModel<ChatMessage>> call, Throwable t) {
				// Network errors post the same tag as bad responses, so subscribers cannot tell
				// the two apart.
				EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CHAT_MESSAGES));
			}
		});
	}
}
