/*
 * Loads the event program for the current container and groups it by calendar day in App.data, and
 * sends session actions: skip a recommended session, join, leave, and fetch a sponsor. Each
 * request is queued asynchronously, and results come back only as EventBus events, with failures
 * posted as ApiCallFailedEvent carrying the matching TAG constant. loadEventProgram is reached
 * through getInstance, while the other calls are static. On a successful load, the availability
 * event is posted first, then the day cache is rebuilt, then EventProgramLoadedEvent(true), so
 * subscribers to the loaded event read the new cache.
 */
package com.zenredor.networking;

import android.text.TextUtils;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.EventProgramAvailableEvent;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.SessionSkippedEvent;
import com.zenredor.eventbus.session.SessionSponsorLoadedEvent;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.postmodels.PostManualSessionAdded;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventProgramEndpoint {

	public static final String TAG_ADD_SESSION_REQUEST = "TAG_ADD_SESSION_REQUEST";
	public static final String TAG_GET_SESSION_SPONSOR = "TAG_GET_SESSION_SPONSOR";
	public static final String TAG_REMOVE_SESSION_REQUEST = "TAG_REMOVE_SESSION_REQUEST";
	public static final String TAG_SKIP_RECOMMENDED_SESSION = "TAG_SKIP_RECOMMENDED_SESSION";
	private static EventProgramEndpoint instance;

	private EventProgramEndpoint() {
	}

	public static EventProgramEndpoint getInstance() {
		if (instance == null) {
			instance = new EventProgramEndpoint();
		}
		return instance;
	}

	/**
	 * Unlike the schedule calls, this sends without checking for a user. It posts
	 * SessionSkippedEvent on a 2xx response.
	 */
	public static void skipRecommendedSession(final String eventGuid) {


		RetrofitApi.getInstance().getApiInterface().skipRecommendedSession(eventGuid).enqueue(new Callback<BaseModel<MessageReturn>>() {
			@Override
			public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
				if (response.isSuccessful()) {
					EventBus.getDefault().post(new SessionSkippedEvent());
				} else {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SKIP_RECOMMENDED_SESSION));
				}
			}

			@Override
			public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
				EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SKIP_RECOMMENDED_SESSION));
			}
		});
	}

	public void loadEventProgram() {

		// The container id comes from the user, so with no user the load is reported as failed at
		// once.
		if (App.data.getUser() == null) {
			EventBus.getDefault().post(new EventProgramLoadedEvent(false));
			return;
		}

		RetrofitApi.getInstance().getApiInterface().getEventProgram(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseArrayModel<EventProgramItem>>() {
			@Override
			public void onResponse(Call<BaseArrayModel<EventProgramItem>> call, Response<BaseArrayModel<EventProgramItem>> response) {
				if (response.isSuccessful()) {
					// Both a null and an empty list count as no program. Processing still runs
					// afterwards, so the old cache is cleared in either case.
					if (response.body().data == null || response.body().data.isEmpty()) {
						EventBus.getDefault().post(new NoEventProgramEvent());
					} else {
						EventBus.getDefault().post(new EventProgramAvailableEvent());
					}
					processEventProgram(response.body().data);

					EventBus.getDefault().post(new EventProgramLoadedEvent(true));

				} else {
					EventBus.getDefault().post(new EventProgramLoadedEvent(false));
				}
			}

			@Override
			public void onFailure(Call<BaseArrayModel<EventProgramItem>> call, Throwable t) {
				EventBus.getDefault().post(new EventProgramLoadedEvent(false));
				// A fresh NoInternetException instance is posted as an event; any other throwable
				// is only printed. EventProgramLoadedEvent(false) has already been posted either
				// way.
				if (t instanceof NoInternetException) {
					EventBus.getDefault().post(new NoInternetException());
				} else {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clears the cache first so days from an earlier load do not linger; a null list leaves the
	 * cache empty.
	 */
	private void processEventProgram(ArrayList<EventProgramItem> eventProgram) {
		App.data.clearCachedEventProgram();

		if (eventProgram == null) {
			return;
		}
		// Group items by calendar day, using the item's own timezone when given
		for (EventProgramItem item : eventProgram) {
			try {
				// dateStart is in seconds. The L suffix makes the product a long, so a value of
				// 3,000,000 becomes 3,000,000,000 ms rather than overflowing int's limit of
				// 2,147,483,647.
				Date date = new Date(item.getDateStart() * 1000L);
				Calendar calendar = Calendar.getInstance();

				calendar.setTime(date);
				// The zone is set after setTime, so the fields read below give the item's local
				// day. An empty zone keeps the device default, and TimeZone.getTimeZone falls back
				// to GMT for an id it does not recognise.
				try {
					if (!TextUtils.isEmpty(item.getTimezone())) {
						calendar.setTimeZone(TimeZone.getTimeZone(item.getTimezone()));
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				// The key is midnight of the item's local day in the device zone, so an item at
				// 23:30 in its own zone stays on that day even if the device zone has already
				// reached the next day. All items sharing a day get equal Date keys.
				Date dateOnly = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).getTime();
				List<EventProgramItem> itemsForThisDay = App.data.getEventProgram(dateOnly);
				if (itemsForThisDay == null) {
					// Items are appended after the list is registered, so App.data must keep this
					// same list for them to appear in the cache.
					itemsForThisDay = new ArrayList<>();
					App.data.addEventProgramItems(dateOnly, itemsForThisDay);
				}
				itemsForThisDay.add(item);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * showSnackbar is sent in the request body and also decides whether SessionAddedEvent is
	 * posted, so a silent add posts nothing on success. A 409 response maps to
	 * SessionLimitReachedEvent, and any other non-2xx response maps to the generic failure.
	 */
	public static void addToSchedule(final String sessionId, final boolean showSnackbar) {

		if (App.data.getUser() == null) {
			return;
		}
		RetrofitApi.getInstance().getApiInterface().putJoinSession(sessionId, String.valueOf(App.getCurrentUserId()), new PostManualSessionAdded(showSnackbar))
			.enqueue(new Callback<BaseModel<MessageReturn>>() {
				@Override
				public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
					if (response.isSuccessful()) {
						if (showSnackbar) {
							EventBus.getDefault().post(new SessionAddedEvent(sessionId));
						}
					} else if (response.code() == 409) {
						EventBus.getDefault().post(new SessionLimitReachedEvent());
					} else {
						EventBus.getDefault().post(new ApiCallFailedEvent(TAG_ADD_SESSION_REQUEST));
					}
				}

				@Override
				public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_ADD_SESSION_REQUEST));
				}
			});
	}

	/**
	 * Does nothing when there is no user; on a 2xx response it posts SessionRemovedEvent with the
	 * same guid so listeners can drop that session.
	 */
	public static void removeFromSchedule(final String sessionGuid) {
		if (App.data.getUser() == null) {
			return;
		}

		RetrofitApi.getInstance().getApiInterface().deleteRemoveSession(sessionGuid, String.valueOf(App.getCurrentUserId()))
			.enqueue(new Callback<BaseModel<MessageReturn>>() {
				@Override
				public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
					if (response.isSuccessful()) {
						EventBus.getDefault().post(new SessionRemovedEvent(sessionGuid));
					} else {
						EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SESSION_REQUEST));
					}
				}

				@Override
				public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SESSION_REQUEST));
				}
			});
	}

	public static void getSessionSponsor(final String eventGuid) {

		RetrofitApi.getInstance().getApiInterface().getSessionSponsor(eventGuid).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
			@Override
			public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
				// Only the first element of the list is used; a null or empty list counts as a
				// failure.
				if (response.isSuccessful() && response.body().data != null && !response.body().data.isEmpty()) {
					EventBus.getDefault().post(new SessionSponsorLoadedEvent(response.body().data.get(0)));
				} else {
					EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_SESSION_SPONSOR));
				}
			}

			@Override
			public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
				EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_SESSION_SPONSOR));
			}
		});
	}
}
