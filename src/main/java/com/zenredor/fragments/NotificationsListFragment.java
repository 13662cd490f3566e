/*
 * Shows the user's notifications in a pull-to-refresh list and turns a tapped notification into
 * navigation. The list first draws from the notifications cached in App.data. getData then fetches
 * a fresh list for the current container, writes it back to that cache, hands it to the adapter
 * and updates the menu's unread indicator. isUnreadNotificationPresent reads the same cache, so it
 * reflects the last successful fetch. Taps reach notificationClickedListener through the adapter,
 * and the listener switches on the notification's action string to open a profile, list, session,
 * meeting, website, chat or schedule page.
 */
package com.zenredor.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.notifications.NotificationsListAdapter;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.Notification;
import com.zenredor.util.retrofit.models.NotificationsArrayModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsListFragment extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = NotificationsListFragment.class.getName();

    /**
     * Holds the shared instance handed out by getInstance; it is created on the first request, and
     * later calls return that same fragment object.
     */
    private static NotificationsListFragment instance;

    public NotificationsListFragment(){
    }

    public static NotificationsListFragment getInstance(){
        if (instance == null){
            instance = new NotificationsListFragment();
        }
        return instance;
    }

    public interface NotificationClickedListener {
        void onNotificationClicked(Notification notification);
    }

    /**
     * The action must not be null, because a switch on a null String throws NullPointerException;
     * any action not listed falls to the empty default and does nothing. The Bundle is filled only
     * for the list, session and meeting cases.
     */
    private final NotificationClickedListener notificationClickedListener = new NotificationClickedListener() {
        @Override
        public void onNotificationClicked(Notification notification) {
            Bundle b = new Bundle();

            String action = notification.getAction();

            switch (action){
                case "view_profile":
                    // thing_id must be present and numeric here, since Long.parseLong throws
                    // NumberFormatException on null or non-numeric text.
                    MainFragmentActivity.showProfileDialog(Long.parseLong(notification.getActionParam("thing_id")), null, null, false, null, null, true, false);
                    break;
                case "view_my_profile":
                    ProfileFragment myProfileFragment = new ProfileFragment();
                    getMainFragmentActivity().addFragment(myProfileFragment, null, TAG, "Right", "Right");
                    break;
                case "view_interested_list":
                    b.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                    getMainFragmentActivity().addFragment(new ListProfileFragment(), b, TAG, "Right", "Right");
                    break;
                case "view_session":
                    SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
                    b.putString("ARGS_SESSION_ID", notification.getActionParam("session_id"));
                    // The session page is added under MeetingFragment's class name as its tag, the
                    // same tag the meeting case uses.
                    MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, b, MeetingFragment.class.getName(), "Right", "Right");
                    break;
                case "view_meeting":
                    MeetingFragment meetingFragment = new MeetingFragment();
                    b.putString("ARGS_MEETING_ID", notification.getActionParam("meeting_id"));
                    b.putString("ARGS_MEETING_URL", notification.getUrl());
                    b.putString("ARGS_MEETING_THING_ID", notification.getActionParam("meeting_thing_id"));
                    MainFragmentActivity.getInstance().addFragment(meetingFragment, b, MeetingFragment.class.getName(), "Right", "Right");
                    break;
                case "view_website":
                    Utils.handleLinkClicks(notification.getUrl(), "Notification", "Notification");
                    break;
                case "view_chat":
                    // The chat opens from a freshly built ChatItem with an empty last message and
                    // a zeroed date, read flag and new-message count; only the name, thing id and
                    // picture come from the notification.
                    ChatItem chatItem = new ChatItem();
                    chatItem.setLastMessage("");
                    chatItem.setLastMessageDate(0);
                    chatItem.setLastMessageIsRead(0);
                    chatItem.setNewMessagesCount(0);
                    chatItem.setName(notification.getActionParam("thing_name"));
                    // Unlike the profile case, a missing thing_id is tolerated here and simply
                    // leaves the thing id unset, but a non-numeric one would still throw from
                    // Integer.parseInt.
                    if (notification.getActionParam("thing_id") != null) {
                        chatItem.setThingId(Integer.parseInt(notification.getActionParam("thing_id")));
                    }
                    chatItem.setPictureUrl(notification.getPictureUrl());

                    getMainFragmentActivity().showChatDialog(chatItem, false);
                    break;
                case "view_schedule":
                    // Only changes the menu's current page to index 2; no fragment is added.
                    MenuFragment.setCurrentPage(2);
                    break;
                default:
            }
        }
    };

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NotificationsListAdapter adapter;
    private TextView toolbarTitle;

    @Override
    protected void bindView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        swipeRefreshLayout = view.findViewById(R.id.swipe_to_refresh_container);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
    }


    @Override
    public int getLayoutResource() {
        return R.layout.fragment_notifications_list;
    }

    @Override
    public void setFragment() {
    }

    @Override
    public void initResources(View view) {
        // The adapter starts with whatever notifications are cached, so the list can show content
        // before the request started by getData returns.
        adapter = new NotificationsListAdapter(App.data.getCachedNotifications(), notificationClickedListener, recyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent,
                R.color.colorPrimaryLight,
                R.color.theme_yellow);

        toolbarTitle.setText(App.data.getTranslation().toolbarNotifications);
        FontContainer.setFont(App.latoBold, toolbarTitle);

        getData();
    }

    /**
     * Shows the refresh spinner and requests the current container's notifications asynchronously;
     * a swipe calls this again through onRefresh.
     */
    public void getData() {
        swipeRefreshLayout.setRefreshing(true);

        Call<BaseModel<NotificationsArrayModel>> call = RetrofitApi.getInstance().getApiInterface().getNotifications(App.getCurrentContainerId());
        call.enqueue(new Callback<BaseModel<NotificationsArrayModel>>() {
            @Override
            public void onResponse(Call<BaseModel<NotificationsArrayModel>> call, Response<BaseModel<NotificationsArrayModel>> response) {
                // Cache, adapter and indicator are updated only when the response carries data.
                // The cache is written first because isUnreadNotificationPresent reads from the
                // cache rather than from the response.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    App.data.setCachedNotifications(response.body().data.notifications);
                    adapter.setNotifications(response.body().data.notifications);
                    adapter.notifyDataSetChanged();
                    MenuFragment.toggleNotificationsIndicator(isUnreadNotificationPresent());
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<BaseModel<NotificationsArrayModel>> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                // A NoInternetException only stops the spinner; every other failure is shown and
                // logged.
                if (!(t instanceof NoInternetException)) {
                    showAndLogError(t);
                }
            }
        });
    }

    /**
     * Returns true as soon as any cached notification was created after the last read time; a null
     * or empty cache yields false.
     */
    private boolean isUnreadNotificationPresent() {
        if (App.data.getCachedNotifications() == null) {
            return false;
        } else {
            // The 1000L factor keeps the conversion in long arithmetic. For example, a creation
            // date of 1,000 s becomes 1,000,000 ms, which counts as unread against a last read
            // time of 999,999 ms but not against 1,000,000 ms, since the test is strictly greater.
            for (Notification notification : App.data.getCachedNotifications()) {
                // creation date is in seconds, last read time in milliseconds
                if (notification.getDateCreated() * 1000L > App.data.getLastNotificationsReadTime()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onRefresh() {
        getData();
    }
}
