/*
 * Shows one user's profile as a single swipeable card. From the card the viewer can answer yes or
 * no by flinging it, request or reschedule a meeting, open a chat, open link pages or remove a
 * connection. setFragment wires the fling view and adapter, reads the arguments, starts loading
 * and registers a local broadcast receiver that reloads. Loading is a chain of asynchronous calls:
 * getData (with getUserData as fallback), then getDataResponse, getRestOfData, getConnection and
 * finally setAdapter, which puts the user on the card. The chain enriches and replaces the shared
 * userFromArguments field, and userId picks the user for every request.
 */
package com.zenredor.profile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.eventbus.swipe.SwipeRemovedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.controllers.ProfileViewController;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ThingPopupFragment extends BaseFragmentNew implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {
    public static final String TAG = ThingPopupFragment.class.getCanonicalName();
    /**
     * Handed to the adapter by setAdapter, which clears it and adds exactly one element each time,
     * so the card stack never holds more than the current user.
     */
    ArrayList<User> mNotInStackUsers = new ArrayList<>();
    private LinearLayout toolbarBackArrowLl;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private ImageView activityTutorialLoadingIv;
    private SwipeFlingAdapterView activityTutorialSfav;
    /**
     * Starts as the BUNDLE_USER argument, is replaced by the server response or the cached user,
     * and then gets meeting and connection data before being shown.
     */
    private User userFromArguments;
    /**
     * Read from USER_ID in setFragment and used by every request; onMeetingLimitNotHit also
     * overwrites it with the other meeting party's id.
     */
    private long userId = 0;
    private Animation pulse;
    /**
     * From BUNDLE_ARTIFICIAL_MATCH; when true, a fling posts through postAnswerManual with the
     * card object instead of postAnswer.
     */
    private boolean artificial = false;
    private ProfileCardLinkedAdapter adapter;
    /**
     * From FROM_SWIPE_SCREEN; when true, a fling only pops this fragment and posts no answer.
     */
    private boolean comingFromSwipeScreen = false;
    /**
     * Kept so setFragment can unregister the previous receiver before registering a new one, and
     * so onDestroy can unregister it.
     */
    private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;
    /**
     * While empty, setFragment gives the adapter null instead of this list, and
     * showMatchDialogAndFinish pops the back stack before it shows the match dialog.
     */
    private ArrayList<User> tutorialTranslations = new ArrayList<>();

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_thingpopup;
    }

    @Override
    protected void bindView(View view) {
        toolbarBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_container);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbar = view.findViewById(R.id.toolbar);
        activityTutorialLoadingIv = view.findViewById(R.id.activity_tutorial_loading_iv);
        activityTutorialSfav = view.findViewById(R.id.activity_tutorial_sfav);

        // The back arrow pops this fragment through onViewClicked.
        toolbarBackArrowLl.setOnClickListener(v -> onViewClicked());
    }

    @Override
    public void initResources(View view) {
        // The listener receives the card's button presses; each callback opens another screen or
        // dialog for the card's user.
        adapter = new ProfileCardLinkedAdapter(getActivity(), activityTutorialSfav, new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
            @Override
            public void onRepresentPressed(int thingId, String flag) {
                // Opens another instance of this fragment for thingId with the swipe buttons, the
                // toolbar and the artificial-match flag set. A fling there therefore posts through
                // postAnswerManual with the swipe-active community attached.
                Bundle args = new Bundle();
                args.putLong("USER_ID", thingId);
                args.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                args.putSerializable("BUNDLE_COMMUNITY", App.getInstance().data.getSwipeActiveCommunity());
                args.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                args.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                ThingPopupFragment thingDetailsFragment = new ThingPopupFragment();
                getMainFragmentActivity().addFragment(thingDetailsFragment, args, ThingPopupFragment.class.getSimpleName(), "Right", "Right");
            }

            @Override
            public void onExtraInfoPressed(int position, String url) {
                Bundle args = new Bundle();
                args.putString("url", url);
                Intent webviewActivity = new Intent(getActivity(), WebviewActivity.class);
                // Maps the link position to a title: 0 website, 1 Facebook, 2 Twitter, 3 LinkedIn.
                // Any other position still opens the url, but with no title extra.
                if (position == 0)
                    args.putString("title", App.getInstance().data.getTranslation().exhibitorLinksWebsite);
                else if (position == 2)
                    args.putString("title", App.getInstance().data.getTranslation().exhibitorLinksTwitter);
                else if (position == 1)
                    args.putString("title", App.getInstance().data.getTranslation().exhibitorLinksFacebook);
                else if (position == 3)
                    args.putString("title", App.getInstance().data.getTranslation().exhibitorLinksLinkedIn);
                webviewActivity.putExtras(args);
                startActivity(webviewActivity);
            }

            @Override
            public void onLinkedInPressed(User item) {

            }

            @Override
            public void onMorePressed(final User user) {
                final ProfileMoreDialogFragment profileMoreDialogFragment = new ProfileMoreDialogFragment();
                profileMoreDialogFragment.setOnProfileMoreDialogListener(new ProfileMoreDialogFragment.OnProfileMoreDialogListener() {
                    @Override
                    public void onConnectionDisconnectPressed() {
                        // Passes null as the callback, so nothing is notified after deletion apart
                        // from the ConnectionToUserChangedEvent that deleteMatch posts.
                        // setFragment rebinds and reloads at once, while the confirmation dialog
                        // is still open.
                        showConfirmRemoveHandshakeDialog(user.getId().intValue(), null);
                        setFragment();
                    }
                });
                profileMoreDialogFragment.show(getActivity().getSupportFragmentManager(), profileMoreDialogFragment.getTag());
            }

            @Override
            public void onChatPressed(User item) {
                // Builds a chat item from the user's id, name and picture, with an empty last
                // message and zero counters, so the chat dialog can open without an existing
                // conversation entry.
                ChatItem chatItem = new ChatItem();
                chatItem.setLastMessage("");
                chatItem.setLastMessageDate(0);
                chatItem.setLastMessageIsRead(0);
                chatItem.setNewMessagesCount(0);
                chatItem.setName(item.getName());
                chatItem.setThingId(item.getId());
                chatItem.setPictureUrl(item.getPictureUrl());
                getMainFragmentActivity().showChatDialog(chatItem, false);
            }

            @Override
            public void onRequestMeeting(final User mUser, final boolean reschedule, final int meetingId) {
                // The meeting limit is checked first. Hitting the limit does nothing here; only
                // the not-hit branch goes on to open a meeting screen.
                App.getInstance().meetingUtil.getInstance().checkMeetingLimit(getActivity(), mUser.getId().intValue(), String.valueOf(meetingId), new MeetingUtil.OnMeetingLimit() {
                    @Override
                    public void onMeetingLimitHit() {

                    }

                    @Override
                    public void onMeetingLimitNotHit() {
                        if (mUser == null)
                            return;
                        // When a meeting that is not declined and not yet ended exists, that
                        // meeting is opened instead of creating one. userId becomes the party who
                        // is not the signed-in user. Example: signed-in id 5, requestor 5,
                        // recipient 9 gives userId 9.
                        if (hasRelevantMeetingToReschedule(mUser)) {
                            if (App.getInstance().getSignedInUser().getId() ==  mUser.getMeetingWithUser().getRequestorId())
                                userId =  mUser.getMeetingWithUser().getRecipientId();
                            else
                                userId =  mUser.getMeetingWithUser().getRequestorId();
                            MeetingFragment meetingFragment = new MeetingFragment();
                            Bundle args = new Bundle();
                            args.putParcelable("ARGS_MEETING", mUser.getMeetingWithUser());
                            if (getMainFragmentActivity() != null)
                                MainFragmentActivity.getInstance().addFragment(meetingFragment, args, MeetingFragment.class.getName(), "Bottom", "Bottom");
                        } else {
                            // Otherwise CreateMeetingFragment gets the user, the reschedule flag
                            // and the meeting id, and slides in from the right.
                            Bundle args = new Bundle();
                            args.putSerializable("user", mUser);
                            args.putBoolean("reschedule", reschedule);
                            args.putInt("meeting_id", meetingId);
                            if (getMainFragmentActivity() != null)
                                getMainFragmentActivity().addFragment(new CreateMeetingFragment(), args, CreateMeetingFragment.class.getName(), "Right", "Left");
                        }
                    }
                });
            }
        });
        // Card type 1, the layout name from the "layout" argument and whether swipe actions are
        // allowed all come from how this fragment was opened.
        adapter.setCardType(1);
        adapter.setLayoutType(getArguments().getString("layout"));
        adapter.setAllowToSwipeActions(getArguments().getBoolean("BUNDLE_SHOW_SWIPE_BUTTONS"));
    }

    /**
     * A meeting counts as relevant only when one is attached, its status is not exactly
     * "declined", and its end time has not passed. getDateEnd is in seconds and is multiplied by
     * 1000L into milliseconds: 60 becomes 60000. A meeting that ends at this very instant is not
     * yet past, because after is strict.
     */
    private boolean hasRelevantMeetingToReschedule(User mUser) {
        boolean hashRelevant = false;
        if (mUser.getMeetingWithUser() == null)
            return false;

        Meeting meeting = mUser.getMeetingWithUser();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone(meeting.getTimezone()));

        Date dateEnd = new Date(meeting.getDateEnd() * 1000L);
        Date nowDate = new Date();
        boolean past = nowDate.after(dateEnd);

        if (!"declined".equals(mUser.getMeetingWithUser().getStatus()) && !past)
            hashRelevant = true;

        return hashRelevant;
    }

    @Override
    public void setFragment() {
        // Called from asynchronous paths too (answer callback, disconnect), so it returns when the
        // fragment is detached or the view was never bound.
        if (getActivity() == null || activityTutorialSfav == null)
            return;

        // Up to four cards are visible, and the minimum stack of four controls when
        // onAdapterAboutToEmpty fires; that callback is empty here.
        activityTutorialSfav.setMaxVisible(4);
        activityTutorialSfav.setMinStackInAdapter(4);
        activityTutorialSfav.setFlingListener(this);
        activityTutorialSfav.setOnItemClickListener(this);

        // Stores the fling view's size in the App statics after the first layout pass, then
        // removes itself so later layouts don't overwrite the size. Each call of setFragment adds
        // a new one-shot listener.
        activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (activityTutorialSfav != null) {
                    App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
                    App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();
                    activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Clears the old card views before reattaching the adapter, so a repeated setFragment
        // doesn't leave stale cards.
        activityTutorialSfav.removeAllViewsInLayout();
        activityTutorialSfav.setAdapter(adapter);


        // The adapter stays empty (null items) until the load chain reaches setAdapter.
        adapter.setItems(tutorialTranslations.isEmpty() ? null : tutorialTranslations);

        //Show loading
        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        // The pulsing loader stays visible until getDataResponse, the offline path or a
        // getUserData error hides it.
        activityTutorialLoadingIv.setVisibility(View.VISIBLE);
        activityTutorialLoadingIv.startAnimation(pulse);
        // Shows the name passed in the arguments right away, before the server data arrives and
        // updateView replaces it.
        if (getArguments().getSerializable("BUNDLE_USER") != null) {
            userFromArguments = (User) getArguments().getSerializable("BUNDLE_USER");
            if (userFromArguments.getName() != null)
                toolbarTitle.setText(userFromArguments.getName());
        }
        // A missing USER_ID gives 0, and that id is still requested.
        userId = getArguments().getLong("USER_ID");

        artificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
        comingFromSwipeScreen = getArguments().getBoolean("FROM_SWIPE_SCREEN", false);
        boolean showSwipeButtons = getArguments().getBoolean("BUNDLE_SHOW_SWIPE_BUTTONS");
        // Starts the load chain; the receiver below reruns it whenever
        // LOCALBROADCAST_REFRESH_MEETINGS is sent.
        getData();

        // Unregistering first keeps repeated setFragment calls from stacking up several receivers
        // that each reload.
        if (LOCALBROADCAST_REFRESH_MEETINGS != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getData();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_REFRESH_MEETINGS, new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));
    }

    /**
     * Static, so the dialog is built on the MainFragmentActivity singleton rather than this
     * fragment. The strings are in the order title, message, left button (cancel), right button
     * (yes). Only the right button deletes; the left one just closes the dialog.
     */
    private static void showConfirmRemoveHandshakeDialog(final long userId, final ProfileViewController.DeleteMatchInterface mDeleteMatchInterface) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(App.data.getTranslation().profileRemoveHandshakeAlertTitle
                , App.data.getTranslation().profileRemoveHandshakeAlertMessage,
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().utilYes);

        OldAlertDialog oldAlertDialog = new OldAlertDialog(MainFragmentActivity.getInstance(), options, new OldAlertDialog.AlertListener() {
            @Override
            public void onLeftClicked() {
            }

            @Override
            public void onRightClicked() {
                deleteMatch(userId, mDeleteMatchInterface);
            }
        });
        oldAlertDialog.applyOldAlertDialogOptions();
        oldAlertDialog.show();
    }

    /**
     * Returns quietly when there is no activity to host the progress spinner or the retry dialog.
     */
    private static void deleteMatch(final long userId, final ProfileViewController.DeleteMatchInterface mDeleteMatchInterface) {
        if (MainFragmentActivity.getInstance() == null)
            return;
        // A spinner with no title or message stays up until the response or failure callback
        // dismisses it.
        final ProgressDialog progress = ProgressDialog.show(MainFragmentActivity.getInstance(), null, null, true);
        RetrofitApi.getInstance().getApiInterface().postDeleteConnection(userId).enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if (progress != null)
                    progress.dismiss();
                // On an HTTP error the retry dialog's retry calls deleteMatch again with the same
                // arguments, which shows a new spinner and sends a new request.
                if (!response.isSuccessful()) {
                    if (MainFragmentActivity.getInstance() == null)
                        return;
                    ErrorHandler.onAPIConnectionError(MainFragmentActivity.getInstance(), true, new ErrorHandler.OnRetryDialogListener() {
                        @Override
                        public void onRetry() {
                            deleteMatch(userId, mDeleteMatchInterface);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    Log.e(TAG, response.message());
                } else {
                    // On success other screens learn about the change through the event bus, then
                    // the optional callback runs.
                    EventBus.getDefault().post(new ConnectionToUserChangedEvent());
                    if (mDeleteMatchInterface != null)
                        mDeleteMatchInterface.onMatchDeleted();
                }
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                if (progress != null)
                    progress.dismiss();
                if (MainFragmentActivity.getInstance() == null)
                    return;
                // A network failure offers the same retry as an HTTP error; cancel does nothing.
                ErrorHandler.onAPIConnectionError(MainFragmentActivity.getInstance(), true, new ErrorHandler.OnRetryDialogListener() {
                    @Override
                    public void onRetry() {
                        deleteMatch(userId, mDeleteMatchInterface);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this fragment's receiver before broadcasting. The refresh therefore reaches
        // any other registered receivers, such as another instance of this fragment further down
        // the back stack, but not this one.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
    }

    /**
     * Needs a logged-in user, whose current container id scopes the request. An HTTP error retries
     * once through getUserData. An offline failure falls back to the cache, and any other failure
     * also goes to getUserData.
     */
    private void getData() {
        if (App.data.getUser() == null)
            return;
        RetrofitApi.getInstance().getApiInterface().getUser(App.data.getUser().getCurrentContainerId(), userId)
                .enqueue(new Callback<BaseThingModel>() {
                    @Override
                    public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {

                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            getUserData();
                            return;
                        }

                        getDataResponse(response);
                    }

                    @Override
                    public void onFailure(Call<BaseThingModel> call, Throwable t) {
                        if (t instanceof NoInternetException) {
                            // Offline, the cached copy saved by an earlier getDataResponse is
                            // shown directly, with no meeting or connection lookup. Without a
                            // cached copy the spinner just stops and no card appears.
                            userFromArguments = App.data.getCachedUser((int) userId);
                            if (userFromArguments != null) {
                                setAdapter();
                            }
                            if (activityTutorialLoadingIv != null)
                                activityTutorialLoadingIv.setVisibility(View.GONE);
                        } else {
                            t.printStackTrace();
                            getUserData();
                        }
                    }
                });
    }

    /**
     * The second attempt takes the container id from App.getCurrentContainerId instead of the user
     * object. Any failure here ends the chain with a toast and hides the spinner.
     */
    public void getUserData() {
        RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), userId)
                .enqueue(new Callback<BaseThingModel>() {
                    @Override
                    public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {

                        if (!response.isSuccessful()) {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                            // The getView check keeps the spinner from being touched after the
                            // fragment's view is gone.
                            if (getView() != null)
                                activityTutorialLoadingIv.setVisibility(View.GONE);
                            return;
                        }

                        getDataResponse(response);
                    }

                    @Override
                    public void onFailure(Call<BaseThingModel> call, Throwable t) {
                        if (MainFragmentActivity.getInstance() != null)
                            Toast.makeText(MainFragmentActivity.getInstance(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                        if (getView() != null && activityTutorialLoadingIv != null)
                            activityTutorialLoadingIv.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Both callers pass only successful responses. The rtms value from the previous user object is
     * copied onto the fresh data before the field is replaced, so it survives the refresh. The
     * user is then cached for the offline fallback in getData.
     */
    private void getDataResponse(Response<BaseThingModel> response) {
        if (getView() != null) {
            activityTutorialLoadingIv.setVisibility(View.GONE);
        }

        if (!response.isSuccessful()) {
            Log.e(TAG, response.message());
            return;
        }
        if (userFromArguments != null) {
            response.body().data.setRtms(userFromArguments.getRtms());
        }
        userFromArguments = response.body().data;
        App.data.addOpenedUserToCache(response.body().data);
        getRestOfData();
    }

    /**
     * getConnection is enqueued first in both callbacks, whatever the outcome. Retrofit delivers
     * Android callbacks on the main thread, so the meeting fields below are set before
     * getConnection's response can call setAdapter.
     */
    public void getRestOfData() {
        RetrofitApi.getInstance().getApiInterface().getMeetingWithUser(userId)
                .enqueue(new Callback<BaseArrayModel<Meeting>>() {
                    @Override
                    public void onResponse(Call<BaseArrayModel<Meeting>> call, Response<BaseArrayModel<Meeting>> response) {
                        getConnection();
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                        }
                        if (response.body() != null && response.body().data != null && response.body().data.size() != 0) {
                            if (userFromArguments != null) {
                                ArrayList<Meeting> pendingMeetings = new ArrayList<>();
                                ArrayList<Meeting> declinedMeetings = new ArrayList<>();
                                ArrayList<Meeting> acceptedMeetings = new ArrayList<>();
                                // A status of any other value lands in none of the lists.
                                for (Meeting meeting : response.body().data) {
                                    if (meeting.getStatus().equalsIgnoreCase("pending"))
                                        pendingMeetings.add(meeting);
                                    if (meeting.getStatus().equalsIgnoreCase("declined"))
                                        declinedMeetings.add(meeting);
                                    if (meeting.getStatus().equalsIgnoreCase("accepted"))
                                        acceptedMeetings.add(meeting);
                                }

                                // Later assignments overwrite earlier ones, so a pending meeting
                                // wins over an accepted one, which wins over a declined one;
                                // within a status the first in server order is used. Example:
                                // [declined A, accepted B, pending C, pending D] gives C.
                                if (declinedMeetings.size() != 0)
                                    userFromArguments.setMeetingWithUser(declinedMeetings.get(0));
                                if (acceptedMeetings.size() != 0)
                                    userFromArguments.setMeetingWithUser(acceptedMeetings.get(0));
                                if (pendingMeetings.size() != 0)
                                    userFromArguments.setMeetingWithUser(pendingMeetings.get(0));

                                // The full list is stored too, not only the chosen meeting.
                                userFromArguments.setMeetingsWithThisUser(response.body().data);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseArrayModel<Meeting>> call, Throwable t) {
                        getConnection();
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Attaches the connection when the body has one. setAdapter runs in every case, failures
     * included, so the card is shown even without connection data.
     */
    public void getConnection() {
        RetrofitApi.getInstance().getApiInterface().getConnectionToUser(userId).enqueue(new Callback<BaseModel<Connection>>() {
            @Override
            public void onResponse(Call<BaseModel<Connection>> call, Response<BaseModel<Connection>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                }
                if (response.body() != null && response.body().data != null) {
                    if (userFromArguments != null) {

                        Log.d(TAG, "set connection.getStatus: " + response.body().data.getStatus());

                        userFromArguments.setConnectionWithUser(response.body().data);
                    }
                }
                setAdapter();
            }

            @Override
            public void onFailure(Call<BaseModel<Connection>> call, Throwable t) {
                setAdapter();
                t.printStackTrace();
            }
        });
    }

    /**
     * The card always shows the current userFromArguments as its only item; a null user is added
     * as a null item.
     */
    public void setAdapter() {
        mNotInStackUsers.clear();
        mNotInStackUsers.add(userFromArguments);
        adapter.setItems(mNotInStackUsers);
        updateView();
    }

    /**
     * Sets the toolbar title from the card user's name, leaving the earlier title when the user or
     * the name is null.
     */
    public void updateView() {
        if (mNotInStackUsers.size() == 0) {
            return;
        }
        if (mNotInStackUsers.get(0) != null) {
            if (mNotInStackUsers.get(0).getName() != null) {
                if (toolbarTitle != null)
                    toolbarTitle.setText(mNotInStackUsers.get(0).getName());
            }
        }
    }

    /**
     * Opens the url in whatever app handles ACTION_VIEW for it; a null url is ignored.
     */
    private void openProfilePage(String url) {
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Shows the LinkedIn login dialog on the back stack. Success stores and saves the logged user,
     * dismisses the dialog and calls sendLinkedInInvite again, which reopens the login only if the
     * token is still expired. A login error shows the unauthorized dialog with code 500.
     */
    private void startLoginDialog() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        final LinkedInDialogFragment linkedInDialogFragment = new LinkedInDialogFragment();
        linkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {
            @Override
            public void onLoginSuccess(UserLogged logged) {
                if (logged != null) {
                    App.getInstance().setUser(logged);
                    App.getInstance().saveDataAsync();
                }
                if (linkedInDialogFragment != null)
                    linkedInDialogFragment.dismiss();
                sendLinkedInInvite();
            }

            @Override
            public void onLoginError() {
                ErrorHandler.onUnauthorized(getMainFragmentActivity(), 500, new ErrorHandler.OnOkDialogListener() {
                    @Override
                    public void onOk() {
                    }
                });
            }
        });
        linkedInDialogFragment.show(transaction, linkedInDialogFragment.getClass().getSimpleName());
    }

    /**
     * The only action is a new login when the LinkedIn token has expired; with a valid token
     * nothing happens.
     */
    private void sendLinkedInInvite() {
        if (App.data.isLinkedTokenExpired()) {
            startLoginDialog();
        }
    }

    @Override
    public void removeFirstObjectInAdapter() {
    }

    @Override
    public void onLeftCardExit(Object dataObject) {
        if (!comingFromSwipeScreen) {
            if (artificial) {
                RetrofitApi.getInstance().getApiInterface().postAnswerManual(App.data.getUser().getCurrentContainerId(), "no", userId).enqueue(getCallback(dataObject, false));
            } else {
                RetrofitApi.getInstance().getApiInterface().postAnswer(App.data.getUser().getCurrentContainerId(), "no", userId).enqueue(getCallback(0, false));
            }
        }
        getMainFragmentActivity().popBackStack();
    }

    @Override
    public void onRightCardExit(Object dataObject) {
        if (!comingFromSwipeScreen) {
            if (artificial) {
                RetrofitApi.getInstance().getApiInterface().postAnswerManual(App.data.getUser().getCurrentContainerId(), "yes", userId).enqueue(getCallback(dataObject, true));
            } else {
                RetrofitApi.getInstance().getApiInterface().postAnswer(App.data.getUser().getCurrentContainerId(), "yes", userId).enqueue(getCallback(0, true));
            }
        }
        getMainFragmentActivity().popBackStack();
    }

    /**
     * Captures the activity context when the callback is created, because the fragment is already
     * popped when the response arrives. On success setFragment is a no-op once the fragment is
     * detached. The callback then shows the match dialog if there is one, removes the user from
     * the matches, saves, and broadcasts so the recommendation and swipe lists refresh.
     */
    private Callback<BaseModel<Answer>> getCallback(final Object object, final boolean rightExit) {
        final Context context = getActivity();
        return new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {

                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    Toast.makeText(context, App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    return;
                }

                setFragment();

                if (rightExit && object instanceof User) {
                    // The match dialog opens only for a yes exit on a User card whose
                    // getDidAnswerYes is 1.
                    if (((User) object).getDidAnswerYes() == 1) {
                        showMatchDialogAndFinish((User) object, App.getInstance().getSignedInUser().getCurrentContainerId());
                    }
                }

                // The removal event and the removal from the stored matches happen for either exit
                // direction, as long as the object is a User.
                if (object instanceof User) {
                    EventBus.getDefault().post(new RecommendationRemovedEvent((User) object));
                    App.getInstance().data.getUserMatches().remove(object);
                }
                App.getInstance().saveDataAsync();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST"));
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                // A network failure only shows a toast; the answer isn't retried, and the fragment
                // has already been popped.
                Toast.makeText(context, App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {
    }

    @Override
    public void onScroll(float scrollProgressPercent) {
    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {
    }

    @Override
    public void onMatchDialogMessage(User user) {
    }

    @Override
    public void onMatchDialogCancel(User user) {
    }

    @Override
    public void onMatchDialogRequestMeeting(User user) {
    }

    private void onViewClicked() {
        getMainFragmentActivity().popBackStack();
    }

    /**
     * Needs the activity both to pop the back stack and to host the dialog. This fragment becomes
     * the dialog's listener, but its listener methods are empty.
     */
    private void showMatchDialogAndFinish(User user, long communityId) {
        SwipeMatchDialogFragment swipeMatchDialogFragment = new SwipeMatchDialogFragment();
        swipeMatchDialogFragment.setMatchDialogListener(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_USER", user);
        bundle.putLong("BUNDLE_COMMUNITY", communityId);
        MainFragmentActivity mainFragmentActivity = getMainFragmentActivity();
        if (mainFragmentActivity == null)
            return;
        // With no items in the list, the back stack is popped before the match dialog is shown on
        // the activity's fragment manager.
        if (tutorialTranslations.size() == 0) {
            mainFragmentActivity.popBackStack();
        }
        swipeMatchDialogFragment.setArguments(bundle);
        swipeMatchDialogFragment.show(mainFragmentActivity.getSupportFragmentManager(), SwipeMatchDialogFragment.class.getName());
    }

    /**
     * Reruns the whole load chain when a SwipeRemovedEvent is delivered to this fragment.
     */
    @Subscribe
    public void onSwipeRemoved(SwipeRemovedEvent event) {
        getData();
    }
}
