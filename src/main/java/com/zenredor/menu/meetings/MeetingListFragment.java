/*
 * Shows the user's schedule of meetings and sessions, drawn from the cached App.data first and
 * then reloaded from the server. getList fetches the current event's schedule, stores it in
 * App.data and rebuilds the adapter through filterMyScheduleProgram. It runs on setFragment, on
 * pull-to-refresh, on meeting change events and after every accept or decline. Taps open a session
 * or meeting screen. Reschedule first loads the other party and then opens CreateMeetingFragment.
 * A static field exposes the live instance to other code.
 */
package com.zenredor.menu.meetings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.adapters.MeetingsListAdapter;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.zenredor.util.retrofit.postmodels.PostMeetingAccept;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "My schedule": the user's meetings and sessions in the current event, with accept, reschedule
 * and cancel on each meeting.
 */
public class MeetingListFragment extends BaseFragmentNew implements MeetingsListAdapter.ItemClickListener,
        MeetingsListAdapter.MeetingActionsListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MeetingListFragment";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this fragment, so a
     * newer fragment created before an older one is destroyed keeps its place.
     */
    private static MeetingListFragment instance;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView meetingsRv;
    private MeetingsListAdapter adapter;

    /**
     * The fragment currently created, or null.
     */
    public static MeetingListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_meeting_list;
    }

    @Override
    protected void bindView(View view) {
        refreshLayout = view.findViewById(R.id.meeting_list_srl);
        meetingsRv = view.findViewById(R.id.meeting_list_rv);
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        adapter = new MeetingsListAdapter(getContext(), this);
        adapter.setMeetingActionsListener(this);
        meetingsRv.setLayoutManager(new LinearLayoutManager(getContext()));
        meetingsRv.setAdapter(adapter);
        meetingsRv.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        refreshLayout.setOnRefreshListener(this);

        // Cached schedule data is shown at once, before any network reload finishes.
        adapter.setItems(App.data.filterMyScheduleProgram());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setFragment() {
        getList();
    }

    @Override
    public void onRefresh() {
        getList();
    }

    /**
     * Loads the schedule of the current event, in the device's time zone, into App.data and shows
     * it through the schedule filters.
     */
    public void getList() {
        RetrofitApi.getInstance().getApiInterface()
                .getSchedule(String.valueOf(App.getCurrentContainerId()), TimeZone.getDefault().getID())
                .enqueue(new Callback<BaseArrayModel<ScheduleItem>>() {
                    @Override
                    public void onResponse(Call<BaseArrayModel<ScheduleItem>> call, Response<BaseArrayModel<ScheduleItem>> response) {
                        // The meetings in App.data are replaced only on a successful body with
                        // data; otherwise only the HTTP message is logged and the list keeps its
                        // old contents.
                        if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                            App.data.setMeetings(response.body().data);
                            refreshList();
                        } else {
                            Log.e(TAG, response.message());
                        }
                        // Runs on both branches so the refresh spinner never stays on.
                        stopRefreshing();
                    }

                    @Override
                    public void onFailure(Call<BaseArrayModel<ScheduleItem>> call, Throwable t) {
                        stopRefreshing();
                        // The error is shown only while the fragment's view still exists.
                        if (getView() != null) {
                            showAndLogError(t);
                        }
                    }
                });
    }

    private void refreshList() {
        // The adapter is null until initResources, so a response arriving earlier still updates
        // App.data but not the list.
        if (adapter != null) {
            adapter.setItems(App.data.filterMyScheduleProgram());
            adapter.notifyDataSetChanged();
        }
    }

    private void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Delivered on the main thread, so getList and the adapter update run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeetingChanged(MeetingChangedOrCreatedEvent event) {
        getList();
    }

    @Override
    public void onItemPressed(int position) {
        ScheduleItem item = adapter.getItem(position);
        if (item.isSession()) {
            MainFragmentActivity.showSession(item.getId());
        } else {
            // Ids arrive as strings. A missing other party becomes 0, and a non-numeric id throws
            // NumberFormatException.
            long thingId = item.getOtherPartyId() != null ? Long.parseLong(item.getOtherPartyId()) : 0;
            MainFragmentActivity.showMeetingScreen(Long.parseLong(item.getId()), null, thingId);
        }
    }

    @Override
    public void onAcceptedClick(ScheduleItem meeting) {
        changeStatus(meeting, "accepted");
    }

    @Override
    public void onCancelClick(ScheduleItem meeting) {
        changeStatus(meeting, "declined");
    }

    /**
     * The request screen opens once the other party has loaded.
     */
    @Override
    public void onRescheduleClick(final ScheduleItem meeting) {
        // Rescheduling needs the other party to build the request screen, so a meeting without one
        // does nothing.
        if (meeting.getOtherPartyId() == null) {
            return;
        }
        RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), Long.parseLong(meeting.getOtherPartyId()))
                .enqueue(new Callback<BaseThingModel>() {
                    @Override
                    public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                        // The response is dropped if it failed, is empty or the view is gone.
                        if (!response.isSuccessful() || response.body() == null || getView() == null) {
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("user", response.body().data);
                        args.putBoolean("reschedule", true);
                        // The meeting id is parsed as int here but as long in onItemPressed.
                        args.putInt("meeting_id", Integer.parseInt(meeting.getId()));
                        getMainFragmentActivity().addFragment(new CreateMeetingFragment(), args, CreateMeetingFragment.class.getName(), "Right", "Right");
                    }

                    @Override
                    public void onFailure(Call<BaseThingModel> call, Throwable t) {
                        if (getView() != null) {
                            showAndLogError(t);
                        }
                    }
                });
    }

    private void changeStatus(ScheduleItem meeting, String status) {
        // status is "accepted" or "declined", sent for the current user.
        RetrofitApi.getInstance().getApiInterface()
                .acceptOrDeclineMeeting(meeting.getId(), App.getCurrentUserIdString(), new PostMeetingAccept(status))
                .enqueue(new Callback<BaseModel<MessageReturn>>() {
                    @Override
                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                        // The list reloads on any response, whether or not it succeeded, so it
                        // shows what the server now holds.
                        getList();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                        if (getView() != null) {
                            showAndLogError(t);
                        }
                    }
                });
    }
}
