/*
 * Checks with the server whether a meeting may be requested with a person, and reports the answer
 * to a listener. A failed or empty response and a network failure only show a toast and call
 * neither listener method. Otherwise a pending-request limit outranks plain unavailability. Both
 * of those show a message and call onMeetingLimitHit, and only full availability calls
 * onMeetingLimitNotHit. The single instance is created lazily on first use.
 */
package com.zenredor.menu.meetings;

import android.app.Activity;
import android.widget.Toast;

import com.zenredor.App;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.MeetingAvailable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server whether a meeting may be requested with a person before the request screen
 * opens.
 */
public class MeetingUtil {

    private static MeetingUtil instance;

    public interface OnMeetingLimit {
        void onMeetingLimitHit();

        void onMeetingLimitNotHit();
    }

    public static MeetingUtil getInstance() {
        if (instance == null) {
            instance = new MeetingUtil();
        }
        return instance;
    }

    /**
     * meetingIds names meetings being rescheduled (may be null). The user is told why when no
     * meeting can be requested.
     */
    public void checkMeetingLimit(final Activity activity, long thingId, String meetingIds, final OnMeetingLimit listener) {
        RetrofitApi.getInstance().getApiInterface().getMeetingAvailability(thingId, meetingIds).enqueue(new Callback<BaseModel<MeetingAvailable>>() {
            @Override
            public void onResponse(Call<BaseModel<MeetingAvailable>> call, Response<BaseModel<MeetingAvailable>> response) {
                // A non-success response or missing data counts as an error, not as a limit.
                if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
                    showMessage(activity, App.data.getTranslation().errorRandomErrorAlertText);
                    return;
                }
                MeetingAvailable available = response.body().data;
                // With pendingLimitHit true and meetingAvailable false, only the pending-limit
                // message is shown and onMeetingLimitHit runs once.
                if (available.getPendingLimitHit()) {
                    showMessage(activity, App.data.getTranslation().pendingMeetingsLimitReachedPopupTitle);
                    listener.onMeetingLimitHit();
                } else if (!available.getMeetingAvailable()) {
                    showMessage(activity, App.data.getTranslation().meetingActionUnavailableError);
                    listener.onMeetingLimitHit();
                } else {
                    listener.onMeetingLimitNotHit();
                }
            }

            @Override
            public void onFailure(Call<BaseModel<MeetingAvailable>> call, Throwable t) {
                // A network failure shows the connection message and leaves the listener uncalled,
                // so callers waiting on it get no answer.
                showMessage(activity, App.data.getTranslation().errorConnectionAlertText);
            }
        });
    }

    private void showMessage(Activity activity, String message) {
        // A null activity suppresses the toast but not the listener calls above.
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
