/*
 * Runs the app's main screen: a bottom toolbar of five buttons over a pager that the user mostly
 * cannot swipe, plus a top search bar with profile and event icons. createAndSetAdapter picks one
 * of three page sets from the hosted-buyer phase, whether the user feed is empty and whether chat
 * is enabled. When chat is off, setCurrentPage, setNavbarAssets and onPageSelected shift indices
 * by one so the fixed button order still matches the pages. Deeplink values stored on App.data by
 * push receivers choose the opening page and dialogs, and EventBus events rebuild the adapter,
 * toolbar and icon visibility.
 */
package com.zenredor.menu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.click2connect.ConnectSDK;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ChatSearchEvent;
import com.zenredor.eventbus.ColorChangedEvent;
import com.zenredor.eventbus.CommunitiesLoadedEvent;
import com.zenredor.eventbus.ConnectionChangedReceiver;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.GlobalSearchEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.action.ActionCloseFirstTimeScheduleOverlayEvent;
import com.zenredor.eventbus.action.ActionRefreshHomeFeedEvent;
import com.zenredor.eventbus.hostedbuyer.HostedBuyerInfoLoaded;
import com.zenredor.eventbus.userfeed.FeedLoadStartedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.GlobalSearchFragment;
import com.zenredor.fragments.HostedBuyerInfoFragment;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.networking.BannerAdsEndpoint;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.communities.JoinedCommunityReferralFragment;
import com.zenredor.util.push.PushPayloadActionData;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.widgets.CustomViewPager;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.ips.IPSModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the pager's page-change listener and as the clear listener for the community filter
 * dialog, whose callback here only logs.
 */
public class MenuFragment extends BaseFragmentNew implements ViewPager.OnPageChangeListener, CommunityFilterDialogFragment.CommunityFilterClearListener {

    public static final String TAG = MenuFragment.class.getSimpleName();
    public static final String PELVEVIK_TAG = "PELVEVIK_APP";

    /**
     * Toolbar button views, bound from the toolbar in initResources and recoloured together by
     * setNavbarAssets.
     */
    ImageView mHomeBtn, mChatsBtn, mNotificationsButton, mMoreIv, mMeetingsBtn;
    TextView mHomeTv, mChatsTv, mNotificationsText, mMeetingsTv, mMoreTv;
    FrameLayout mHomeLl, mChatsLl, mNotificationsContainer, mMoreFl, mMeetingsFl;

    private MenuPagerAdapterNew mMenuPagerAdapter;
    /**
     * Static so that setCurrentPage and the toggle methods can be called without an instance;
     * these fields point to the views of the MenuFragment whose initResources ran last.
     */
    private static CustomViewPager mViewPager;
    private static ImageView mUnreadChatsIndicator;

    private static ImageView mUnreadMeetingsIndicator;

    static ImageView unreadNotificationsIndicator;

    private EditText globalSearch;
    private ImageView profileIcon;
    private View profileIconContainer;

    private ImageButton clearSearchButton;
    private ViewGroup searchToolbar;
    private TextView searchCancelButton;
    private View searchTopContainer;
    private ConnectSDK connectSDK;

    private ImageView eventIcon;
    private View eventIconContainer;

    /**
     * Holds the first-time schedule overlay; while it has any child, onBackClicked swallows Back.
     */
    private ViewGroup overlayContainer;


    /**
     * True only after showGlobalSearch has actually added the results fragment; onBackClicked
     * checks it to close search before leaving the page.
     */
    private boolean isShowingSearch = false;

    /**
     * Feed-loading overlay, shown on FeedLoadStartedEvent and hidden on FeedLoadedEvent;
     * progressEdge pulses through initProgressAnimation.
     */
    private View progress;
    private ImageView progressEdge;
    private ImageView progressDot;

    /**
     * Handles CHAT_MESSAGE_RECEIVED local broadcasts. The id is stored on App.data before the
     * dialog is shown, so initResources can still open the chat if no activity is attached at this
     * moment.
     */
    private final BroadcastReceiver mChatMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            // Bundle.getLong gives 0 for a missing key, so 0 means there is no thingID and the
            // CHAT_ID extra is tried. If both are missing the stored id is 0, which initResources
            // treats as no chat deeplink.
            long userIDToComeFrom = extras.getLong("thingID");
            if (userIDToComeFrom == 0) {
                userIDToComeFrom = extras.getLong("CHAT_ID");
            }
            App.data.setUserIDConversationDeeplink(userIDToComeFrom);


            Log.i(TAG, "mChatMessageReceiver");
            if( getMainFragmentActivity() != null) {
                getMainFragmentActivity().showChatDialog(userIDToComeFrom, true);
            }
        }
    };

    private final BroadcastReceiver mConnectivityReceiver = new ConnectionChangedReceiver();

    /**
     * Handles MEETING_RECEIVED broadcasts by recording deeplink state only; nothing is shown here,
     * and initResources acts on the values the next time it runs.
     */
    private final BroadcastReceiver mMeetingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Meeting received!");
            Bundle extras = intent.getExtras();

            String requestType = extras.getString("request");

            // Matched case-insensitively. Accept and reschedule record the other user's id,
            // decline only sets a flag, and any other request type leaves App.data unchanged.
            if (requestType.equalsIgnoreCase("reschedule_meeting") || requestType.equalsIgnoreCase("accept_meeting")) {
                long userIDToComeFrom = extras.getLong("userID");
                App.data.setUserIDMeetingDeeplink(userIDToComeFrom);
            } else if (requestType.equalsIgnoreCase("decline_meeting")) {
                App.data.setDeclinedMeetingDeeplink(true);
            }

        }
    };

    /**
     * Wires the toolbar, chooses the opening page from deeplink state and starts the loads the
     * main screen needs. It uses views bound in bindView, searchCancelButton among them, so
     * bindView must run first.
     */
    @Override
    public void initResources(View view) {
        Log.i(TAG, "initResources()");

        mViewPager = parentView.findViewById(R.id.viewpager);

        Toolbar toolbarContainer = parentView.findViewById(R.id.toolbar);

        mHomeBtn = toolbarContainer.findViewById(R.id.toolbar_home_btn);
        mChatsBtn = toolbarContainer.findViewById(R.id.toolbar_chats_btn);
        mNotificationsButton = toolbarContainer.findViewById(R.id.toolbar_notifications_btn);
        mMeetingsBtn = toolbarContainer.findViewById(R.id.toolbar_meetings_btn);
        mMoreIv = toolbarContainer.findViewById(R.id.toolbar_more_iv);

        mUnreadChatsIndicator = toolbarContainer.findViewById(R.id.toolbar_unread_chats_indicator);
        mUnreadMeetingsIndicator = toolbarContainer.findViewById(R.id.toolbar_unread_meetings_indicator);
        unreadNotificationsIndicator = toolbarContainer.findViewById(R.id.toolbar_unread_notifications_indicator);

        mHomeTv = toolbarContainer.findViewById(R.id.toolbar_home_tv);
        mChatsTv = toolbarContainer.findViewById(R.id.toolbar_chats_tv);
        mNotificationsText = toolbarContainer.findViewById(R.id.toolbar_notifications_tv);
        mMeetingsTv = toolbarContainer.findViewById(R.id.toolbar_meetings_tv);
        mMoreTv = toolbarContainer.findViewById(R.id.toolbar_more_tv);

        mHomeLl = toolbarContainer.findViewById(R.id.toolbar_home_fl);
        mChatsLl = toolbarContainer.findViewById(R.id.toolbar_chats_fl);
        mNotificationsContainer = toolbarContainer.findViewById(R.id.toolbar_notifications_fl);
        mMeetingsFl = toolbarContainer.findViewById(R.id.toolbar_meetings_fl);
        mMoreFl = toolbarContainer.findViewById(R.id.toolbar_more_fl);

        mHomeTv.setText(App.data.getTranslation().toolbarHome.toUpperCase());
        mChatsTv.setText(App.data.getTranslation().toolbarChats.toUpperCase());
        mNotificationsText.setText(App.data.getTranslation().toolbarNotifications.toUpperCase());
        mMeetingsTv.setText(App.data.getTranslation().toolbarMeetings.toUpperCase());
        mMoreTv.setText(App.data.getTranslation().toolbarMore.toUpperCase());
        searchCancelButton.setText(App.data.getTranslation().utilCancel);

        // Each button passes its position in the full five-button layout; setCurrentPage subtracts
        // one when chat is off.
        mHomeLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setCurrentPage(0);
            }
        });

        mChatsLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setCurrentPage(1);
            }
        });


        mMeetingsFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Schedule filters are cleared on every press of the meetings button, even when
                // the schedule is already showing.
                App.data.clearAllScheduleFilterValues();
                setCurrentPage(2);
            }
        });

        mNotificationsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setCurrentPage(3);
                // Marked read on the tap as well as in onPageSelected. The pager does not report a
                // reselection of the current page, so this also clears the dot when the
                // notifications page is already current.
                setNotificationsRead();
            }
        });

        mMoreFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setCurrentPage(4);
            }
        });

        setFonts();

        // Deeplink order: a stored chat id wins. Otherwise a decline with no meeting user opens
        // page 2, which is the schedule when chat is enabled. Otherwise the home page opens.
        // setNavbarAssets colours the toolbar first, then initViewPager builds the adapter and
        // selects the page.
        if (App.data.getUserIDConversationDeeplink() > 0) {
            setNavbarAssets(1);
            initViewPager(1);
            getMainFragmentActivity().showChatDialog(App.data.getUserIDConversationDeeplink(), true);

        } else if (App.data.getUserIDMeetingDeeplink() <= 0 && App.data.isDeclinedMeetingDeeplink()) {

            setNavbarAssets(2);
            initViewPager(2);

        } else {
            setNavbarAssets(0);
            initViewPager(0);

        }

        // refreshToolbar reads the current page from the adapter, so it must follow initViewPager.
        initSearchToolbar();
        refreshToolbar();

        // A meeting deeplink fetches that user and opens their profile. The id goes back to -1
        // after a shown profile or a network failure. An unsuccessful HTTP response only logs and
        // keeps the id, so a later initResources tries again.
        if (App.data.getUserIDMeetingDeeplink() > 0) {
            RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), App.data.getUserIDMeetingDeeplink()).enqueue(new Callback<BaseThingModel>() {
                @Override
                public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, response.message());
                        return;
                    }
                    MainFragmentActivity.showProfileDialog(response.body().data);
                    App.data.setUserIDMeetingDeeplink(-1);
                }

                @Override
                public void onFailure(Call<BaseThingModel> call, Throwable t) {
                    App.data.setUserIDMeetingDeeplink(-1);
                }
            });

        }

        // Visibility follows the hosted-buyer phase from the start. checkForEventCount then
        // refreshes the joined and recommended community lists in the background.
        updateEventContainerVisibility();
        updateSearchContainerVisibility();
        checkForEventCount();

        // Focusing the field puts the bar into search mode: text left-aligned, profile and event
        // icons hidden, Cancel shown. On the chat page no results fragment is added, because chat
        // search goes through ChatSearchEvent instead.
        globalSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    globalSearch.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // Clear shows only when text is already present, for example when focus
                    // returns to a field that still holds "abc".
                    clearSearchButton.setVisibility(globalSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
                    profileIconContainer.setVisibility(View.GONE);
                    eventIconContainer.setVisibility(View.GONE);
                    searchCancelButton.setVisibility(View.VISIBLE);
                    if (!isShowingChats()) {
                        showGlobalSearch();
                    }
                }
            }
        });

        globalSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Queries shorter than three characters post nothing. Typing "ab" sends no event,
                // "abc" sends one, and each further character sends another. The page shown
                // decides whether chats or global search receive it.
                if (s.length() >= 3) {
                    if (isShowingChats()) {
                        //Chat search
                        EventBus.getDefault().post(new ChatSearchEvent(s.toString()));
                    } else {
                        //General search
                        EventBus.getDefault().post(new GlobalSearchEvent(s.toString()));
                    }
                }
                // Here the clear button becomes INVISIBLE and keeps its space, while the focus
                // listener and hideGlobalSearch use GONE.
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Loads the program for the current container now, or posts the empty-program event, the
        // same way onContainerChanged does after a later change.
        loadEventProgramIfNeeded();
        // An event set before this screen (a join at sign-in) gets its ads here, as a change would.
        BannerAdsEndpoint.getContainerAds();

        // Push actions run last, after the pager, toolbar and search bar exist.
        processPushActionIfNeeded();

    }

    /**
     * Result of location permission request.
     * If it is granted, the required location libraries are started.
     *
     * @param requestCode  RQ
     * @param permissions  Array of requested permissions
     * @param grantResults Array of results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only the first result is read, which is enough because each request here asks for
            // ACCESS_FINE_LOCATION alone. An empty array, as for an interrupted request, matches
            // neither branch and changes nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isClick2ConnectRequired()) {
                    initClick2Connect();
                }
                if (isPelveVikRequired()) {
                    initPelveVik();
                }
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Re-asks only while the system still allows a rationale. Cancelling the dialog,
                // or a denial where no rationale is offered, stores the "already tried" flag. That
                // makes isPelveVikRequired false from then on, so the request is not
                // repeated.
                if (getActivity() != null && isPelveVikRequired() && shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog
                            .Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(App.data.getTranslation().pelveVikPermissionText)
                            .setPositiveButton(App.data.getTranslation().alertDialogNext, (dialogInterface, i) -> {
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
                            }).setNegativeButton(App.data.getTranslation().alertDialogCancel, (dialogInterface, i) -> {
                        App.getInstance().getSharedPrefs().edit().putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v2", true).commit();

                    }).show();
                } else {
                    App.getInstance().getSharedPrefs().edit().putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v2", true).commit();
                }
            }
        }
    }

    /**
     * Shared by both location permission requests, so their results can be told apart from other
     * results routed to this fragment.
     */
    private static final int REQUEST_CODE_LOCATION = 0x0300;

    /**
     * Runs on each container change. Without fine location permission it asks for it, and the
     * libraries start from onRequestPermissionsResult once granted. With the permission they start
     * here directly.
     */
    private void initializeSupportConnectingLibraries() {
        if (isClick2ConnectRequired() || isPelveVikRequired()) {
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            } else {
                if (isClick2ConnectRequired()) {
                    initClick2Connect();
                }
                if (isPelveVikRequired()) {
                    initPelveVik();
                }
            }

        }
    }

    private boolean isClick2ConnectRequired() {
        App.data.getUser();
        return false;
    }

    /**
     * Needs the feature flag, a current container, and no earlier refusal. Once the flag is
     * stored, PelveVik is never started again from this fragment.
     */
    private boolean isPelveVikRequired() {
        return Properties.getInstance().isPelveVikEnabled()
                && App.data.getContainer() != null
                && !App.getInstance().getSharedPrefs().getBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v2", false);
    }

    private void initClick2Connect() {
        // Returns early when an SDK is already held, so repeated container changes do not create a
        // second instance.
        if (connectSDK != null) {
            return;
        }

        // The Click2Connect id stays empty while the user or their metadata is not loaded.
        String c2CId = "";

        if (App.data.getUser() != null && App.data.getUser().getMetadata() != null) {
            c2CId = App.data.getUser().getMetadata().getClickToConnectId();
        }

        connectSDK = new ConnectSDK(getContext(), App.getCurrentUserIdString(), c2CId);

        connectSDK.setListener(connectListener);

        connectSDK.start();
    }

    private void stopPelveVikIfNeeded() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik != null) {
            pelveVik.stop();
        }
    }

    private void initPelveVik() {

        // Stopping any running instance first lets a container change restart PelveVik with a
        // fresh configuration instead of keeping the old one running.
        stopPelveVikIfNeeded();

        // Keys come from string resources. The status callback only logs start-up failures under
        // PELVEVIK_TAG, and the IPS module is added before build.
        Configuration configuration = new ConfigurationBuilder()
                .withAppKey(getString(R.string.pelvevik_app_key))
                .withToken(getString(R.string.pelvevik_app_token))
                .withSecret(getString(R.string.pelvevik_app_secret))
                .withStatusCallback(s -> Log.w(PELVEVIK_TAG, "Start up failure: " + s))
                .addModule(new IPSModule())
                .withServiceNotificationInfo(getString(R.string.app_name) + " is running in the background", R.drawable.outline_room_black_24).build();
        PelveVik.start(App.getInstance(), configuration);

        // Falls back to an empty alias when OneSignal has no device state yet or throws. The
        // PelveVik start does not depend on it.
        String onesignalUserId = "";
        try {
            OSDeviceState osDeviceState = OneSignal.getDeviceState();
            if (osDeviceState != null) {
                onesignalUserId = osDeviceState.getUserId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Aliases are set only when an instance exists. They link the device to its OneSignal user
        // id and to the current app user id.
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik != null) {
            pelveVik.setAlias("onesignal_user_id", onesignalUserId);
            pelveVik.setAlias("grip_user_id", App.getCurrentUserIdString());
        }
    }

    /**
     * Listener for the Click2Connect SDK. Each callback only logs to standard output, except
     * onConnected, which also shows a long toast when it reports beacon monitoring as working.
     */
    private ConnectSDK.ConnectListener connectListener = new ConnectSDK.ConnectListener() {
        @Override
        public void onStarted() {
            System.out.println("Connect SDK Started");
        }

        @Override
        public void onConnected(Boolean beaconMonitoringWorking) {

            if (beaconMonitoringWorking) {
                Toast.makeText(App.getInstance(), "WARNING...THE DEFAULT CONNECT BEACON HAS BEEN OVERRIDDEN", Toast.LENGTH_LONG).show();
            }
            System.out.println("Connect SDK Connected");
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onConnectionsDownloaded(int count) {
            String line = String.format("Connections Downloaded: %d", count);
            System.out.println(line);
        }

        @Override
        public void onRFSamplesCollected(int count) {
            String line = String.format("RFSamples Collected: %d", count);
            System.out.println(line);
        }

        @Override
        public void onError(Exception exception) {
            String line = String.format("Connect Error: %s", exception.toString());
            System.out.println(line);
        }
    };

    /**
     * Opens the screen named by the push payload kept on App. A null payload, an empty action or
     * an unknown action does nothing. The payload is not cleared here.
     */
    private void processPushActionIfNeeded() {
        PushPayloadActionData pushPayloadActionData = App.getInstance().getPushPayloadActionData();

        if (pushPayloadActionData == null || TextUtils.isEmpty(pushPayloadActionData.getAction())) {
            return;
        }

        switch (pushPayloadActionData.getAction()) {
            case "view_meeting":
                MainFragmentActivity.showMeetingScreen(pushPayloadActionData.getMeetingId(), pushPayloadActionData.getUrl(), pushPayloadActionData.getThingId());
                break;
            case "view_website":
                MainFragmentActivity.openWebPage(pushPayloadActionData.getUrl(), "Notification", "PUSH_LINK");
                break;
            case "view_session":
                MainFragmentActivity.openSessionDetails(pushPayloadActionData.getSessionId());
                break;
            case "view_profile":
                MainFragmentActivity.showProfileDialog(pushPayloadActionData.getThingId());
                break;
        }

    }

    /**
     * Records the current time as the last-read time and hides the notifications dot.
     */
    private void setNotificationsRead() {
        App.data.setLastNotificationsReadTime(System.currentTimeMillis());
        toggleNotificationsIndicator(false);
    }

    /**
     * Tints the clear and cancel controls with the global colour; onColorChanged runs it again.
     */
    private void initSearchToolbar() {
        clearSearchButton.setColorFilter(Properties.getInstance().getGlobalColor());
        searchCancelButton.setTextColor(Properties.getInstance().getGlobalColor());
    }

    /**
     * Decides between chat and global search and picks the search hint. It reads the adapter's
     * page at the current index, so an adapter must already be set.
     */
    private boolean isShowingChats() {
        if (mMenuPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof ChatListFragment) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * GlobalSearchFragment is one shared instance, so it is added only when not already attached.
     * commitAllowingStateLoss avoids an exception if this runs after state is saved.
     * isShowingSearch turns true only when the add happens.
     */
    private void showGlobalSearch() {
        if (!GlobalSearchFragment.getInstance().isAdded() && getFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.global_search_results_container, GlobalSearchFragment.getInstance());
            fragmentTransaction.commitAllowingStateLoss();
            isShowingSearch = true;
        }
    }

    /**
     * Phase rules: in the pre or closed phase the event icon is INVISIBLE and keeps its space,
     * unless the phase is closed-scheduled. With no hosted-buyer info, or in any other phase, it
     * is VISIBLE. For example, a buyer in the pre phase sees no event icon.
     */
    private void updateEventContainerVisibility() {
        if (App.data.getHostedBuyerInfo() != null) {
            if (App.data.getHostedBuyerInfo().isPrePhase() || App.data.getHostedBuyerInfo().isClosedPhase()) {
                if (App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
                    eventIconContainer.setVisibility(View.VISIBLE);
                } else {
                    eventIconContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                eventIconContainer.setVisibility(View.VISIBLE);
            }
        } else {
            eventIconContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the same phase rules as updateEventContainerVisibility to the whole search bar.
     */
    private void updateSearchContainerVisibility() {
        if (App.data.getHostedBuyerInfo() != null) {
            if (App.data.getHostedBuyerInfo().isPrePhase() || App.data.getHostedBuyerInfo().isClosedPhase()) {
                if (App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
                    searchTopContainer.setVisibility(View.VISIBLE);
                } else {
                    searchTopContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                searchTopContainer.setVisibility(View.VISIBLE);
            }
        } else {
            searchTopContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves search mode. It removes the results fragment, centres and empties the field and
     * brings the profile icon back. The event icon follows the phase rules rather than always
     * showing. Runs on every page change, on Cancel and on Back.
     */
    private void hideGlobalSearch() {
        removeSearchFragment();
        globalSearch.setGravity(Gravity.CENTER);

        clearSearchButton.setVisibility(View.GONE);

        profileIconContainer.setVisibility(View.VISIBLE);

        updateEventContainerVisibility();
        searchCancelButton.setVisibility(View.GONE);

        hideKeyboard();
        globalSearch.setText("");
        globalSearch.clearFocus();
        isShowingSearch = false;
    }

    /**
     * Uses commitAllowingStateLoss, as showGlobalSearch does, so it can run after state has been
     * saved.
     */
    private void removeSearchFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(GlobalSearchFragment.getInstance());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Takes a View so that it can serve as a click listener by method reference. Clearing the text
     * also fires the TextWatcher, which sets the clear button's visibility for the empty text.
     */
    private void clearSearchText(View view) {
        globalSearch.setText("");
    }

    private void cancelSearch(View view) {
        hideGlobalSearch();
    }

    /**
     * Only the regular adapter has a SwipeFragment at page 0. For the other adapters the
     * instanceof check skips the call, and any exception is logged, not thrown.
     */
    public void removeTutorial() {
        try {
            if (mMenuPagerAdapter.getItem(0) instanceof SwipeFragment) {
                ((SwipeFragment) mMenuPagerAdapter.getItem(0)).removeTutorial();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_menu;
    }

    /**
     * Binds the top bar, overlay and progress views and sets their click listeners; initResources
     * depends on these fields.
     */
    @Override
    protected void bindView(View view) {
        profileIcon = view.findViewById(R.id.profile_icon);
        profileIconContainer = view.findViewById(R.id.profile_icon_container);

        eventIcon = view.findViewById(R.id.event_icon);
        eventIconContainer = view.findViewById(R.id.event_icon_container);

        globalSearch = view.findViewById(R.id.global_search);
        clearSearchButton = view.findViewById(R.id.clear_search);
        searchToolbar = view.findViewById(R.id.top_toolbar);
        searchCancelButton = view.findViewById(R.id.search_cancel_button);
        searchTopContainer = view.findViewById(R.id.search_top_container);

        overlayContainer = view.findViewById(R.id.overlay_container);

        progress = view.findViewById(R.id.menu_progress_container);
        progressEdge = view.findViewById(R.id.menu_progress_edge);
        progressDot = view.findViewById(R.id.menu_progress_dot);

        clearSearchButton.setOnClickListener(this::clearSearchText);
        searchCancelButton.setOnClickListener(this::cancelSearch);

        profileIconContainer.setOnClickListener(this::onProfileClick);
        eventIconContainer.setOnClickListener(this::onEventClick);
    }

    @Override
    public void setFragment() {
        // Pushes arrive as local broadcasts. These receivers turn them into deeplink state on
        // App.data. Each resume registers them again, so the earlier registrations go first.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mChatMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMeetingsReceiver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHAT_MESSAGE_RECEIVED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mChatMessageReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("MEETING_RECEIVED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMeetingsReceiver, intentFilter2);

        // The connectivity receiver is registered on the Context here and unregistered in onPause,
        // so each registration pairs with one pause.
        getContext().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Log.i(TAG, "setFragment() " + App.getInstance().firstCommunityToOpen);
        // A positive community id set at sign-in opens the referral dialog; showReferralDialog
        // resets it to -1 once handled.
        if (App.getInstance().firstCommunityToOpen > 0) {
            Log.i(TAG, "FirstCommunity: " + App.getInstance().firstCommunityToOpen);

            showReferralDialog();
        }

        // Indicator dots start from the signed-in user's counts: any meeting needing action, or
        // any unread message, shows its dot. With no signed-in user both dots are hidden.
        toggleMeetingIndicator((App.getInstance().getSignedInUser() != null && App.getInstance().getSignedInUser().getActionNeededMeetings() > 0));
        toggleUnreadIndicator((App.getInstance().getSignedInUser() != null && App.getInstance().getSignedInUser().getUnreadMessagesCount() > 0));
    }

    @Override
    public void onPause() {
        super.onPause();

        getContext().unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void onDestroy() {
        // The local receivers stay registered until destroy, so pushes still record deeplinks
        // while the fragment is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mChatMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMeetingsReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the community in firstCommunityToOpen and shows the joined-community referral
     * dialog. After a success or a network failure the id becomes -1, so the dialog shows once. An
     * unsuccessful HTTP response keeps the id, so a later setFragment asks again. With no activity
     * attached the dialog is skipped, but the id is still reset.
     */
    public void showReferralDialog() {
        Log.i(TAG, "openCommunity() " + App.getInstance().firstCommunityToOpen);
        if (App.getInstance().firstCommunityToOpen < 0) {
            return;
        }

        RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.getInstance().firstCommunityToOpen).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                if (getMainFragmentActivity() != null) {
                    new JoinedCommunityReferralFragment(getMainFragmentActivity(), response.body().data).show();
                }

                App.getInstance().firstCommunityToOpen = -1;
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                App.getInstance().firstCommunityToOpen = -1;
            }
        });
    }

    /**
     * Builds or keeps the adapter, then selects the start page and turns swipe paging off. On the
     * first call the page listener is not yet attached, so onPageSelected does not run for the
     * start page and the caller's setNavbarAssets sets the toolbar colours.
     */
    private void initViewPager(int defaultPageIndex) {

        createAndSetAdapter(App.data.isChatEnabled());

        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setCurrentItem(defaultPageIndex);
        mViewPager.setPagingEnabled(false);

        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Back is handled in order: an open first-time overlay swallows it, open search is closed, any
     * page other than home returns to page 0, and only on the home page does the base class
     * decide.
     */
    @Override
    public boolean onBackClicked() {

        if (overlayContainer.getChildCount() > 0) {
            return true;
        }
        if (isShowingSearch) {
            hideGlobalSearch();
            return true;
        } else if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
            return true;
        } else {
            return super.onBackClicked();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the toolbar, search and read state in step with the page. Swiping is on for every page
     * except page 0. The page gets its own onPageSelected when it is a BasePagerFragment, and for
     * other pages the failed cast is logged. Search mode always closes, and arriving at page 0
     * posts a home-feed refresh.
     */
    @Override
    public void onPageSelected(int position) {

        mViewPager.setPagingEnabled(!(position == 0));

        setNavbarAssets(position);

        try {
            ((BasePagerFragment) mMenuPagerAdapter.getItem(position)).onPageSelected();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Notifications sit at index 3 with the chat page and at 2 without it, as built by
        // createRegularAdapter and createAdapterForHomefeed.
        if (position == (App.data.isChatEnabled() ? 3 : 2)) {
            //Notifications
            setNotificationsRead();
        }

        refreshToolbar();
        hideGlobalSearch();
        if (position == 0) {
            EventBus.getDefault().post(new ActionRefreshHomeFeedEvent());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Converts a position in the five-button layout to a pager index: with chat off, every
     * position above 0 moves down by one. For example meetings (2) becomes page 1, which is the
     * schedule when there is no chat page. Does nothing before a pager is bound.
     */
    public static void setCurrentPage(int position) {
        if (mViewPager != null) {
            if (position > 0 && !App.data.isChatEnabled()) {
                position--;
            }
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Needs initResources to have bound the chat indicator first.
     */
    public static void toggleUnreadIndicator(boolean toggle) {
        if (toggle) {
            mUnreadChatsIndicator.setVisibility(View.VISIBLE);
        } else {
            mUnreadChatsIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null until both the adapter and the pager exist. Positions are pager indices, so
     * they shift when chat is off.
     */
    public Fragment getMenuViewPagerItem(int position) {
        if (mMenuPagerAdapter != null && mViewPager != null) {
            return mMenuPagerAdapter.getItem(position);
        }

        return null;
    }

    /**
     * Forwards activity results to the fragment at the current page, obtained through the
     * adapter's instantiateItem; any failure is logged and the result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        try {
            Fragment fragment = (Fragment) mMenuPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This toggle and toggleNotificationsIndicator return quietly when no indicator has been bound
     * yet.
     */
    public static void toggleMeetingIndicator(boolean toggle) {
        if (mUnreadMeetingsIndicator == null)
            return;

        if (toggle) {
            mUnreadMeetingsIndicator.setVisibility(View.VISIBLE);
        } else {
            mUnreadMeetingsIndicator.setVisibility(View.GONE);
        }
    }

    public static void toggleNotificationsIndicator(boolean toggle) {
        if (unreadNotificationsIndicator == null)
            return;

        if (toggle) {
            unreadNotificationsIndicator.setVisibility(View.VISIBLE);
        } else {
            unreadNotificationsIndicator.setVisibility(View.GONE);
        }


    }


    private void setFonts() {
        FontContainer.setFont(App.latoBold, mHomeTv, mChatsTv, mNotificationsText, mMeetingsTv, mMoreTv);
        FontContainer.setFont(App.latoRegular, searchCancelButton);
    }

    /**
     * A colour change re-tints the toolbar and search bar and jumps back to the home page.
     * initViewPager keeps the existing adapter unless its type or chat flag changed, so a colour
     * change alone does not rebuild the page fragments.
     */
    @Subscribe
    public void onColorChanged(ColorChangedEvent event) {
        setNavbarAssets(0);
        initViewPager(0);
        refreshToolbar();
        initSearchToolbar();
    }

    @Subscribe
    public void onFeedLoadStarted(FeedLoadStartedEvent event) {
        showProgress();
    }

    /**
     * hideProgress is posted to the overlay's message queue and skipped if the fragment is leaving
     * or detached by then. The adapter is checked again because a user feed that is no longer
     * empty switches the home page to the feed adapter.
     */
    @Subscribe
    public void onUserfeedLoaded(FeedLoadedEvent event) {
        overlayContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isRemoving() || isDetached() || getActivity() == null) {
                    return;
                }
                hideProgress();
            }
        });

        createAndSetAdapter(App.data.isChatEnabled());

        updateSearchContainerVisibility();
        updateEventContainerVisibility();
    }

    /**
     * A new current container reloads its program and ads, may start the location libraries and
     * applies the phase-based visibility again.
     */
    @Subscribe
    public void onContainerChanged(ContainerChangedEvent event) {
        loadEventProgramIfNeeded();
        BannerAdsEndpoint.getContainerAds();

        initializeSupportConnectingLibraries();

        updateEventContainerVisibility();
        updateSearchContainerVisibility();
    }

    /**
     * With no container, or a container without sessions, it posts NoEventProgramEvent instead of
     * loading, so listeners can react to an empty program.
     */
    private void loadEventProgramIfNeeded() {
        if (App.data.getContainer() != null && App.data.getContainer().isHasSessions()) {
            EventProgramEndpoint.getInstance().loadEventProgram();
        } else {
            EventBus.getDefault().post(new NoEventProgramEvent());
        }

    }

    /**
     * Colours and sets the icons of the five toolbar buttons for a pager index. The index is first
     * shifted into the five-button layout: with chat off, pager page 2 becomes 3, the
     * notifications button. Active icons get the global tint, inactive ones keep their own
     * colours, and the unread dots are re-tinted on each call. Returns without change when no
     * activity is attached.
     */
    private void setNavbarAssets(int selectedFragmentIndex) {

        if (getActivity() == null) {
            return;
        }

        int purple = Properties.getInstance().getGlobalColor();
        int inactive = getActivity().getResources().getColor(R.color.greyish_purple);

        Drawable activeHome = getActivity().getResources().getDrawable(R.drawable.active_home);
        UIUtils.setDrawableGlobalTint(activeHome);
        Drawable activeChats = getActivity().getResources().getDrawable(R.drawable.active_chats);
        UIUtils.setDrawableGlobalTint(activeChats);
        Drawable activeMeetings = getActivity().getResources().getDrawable(R.drawable.active_meetings);
        UIUtils.setDrawableGlobalTint(activeMeetings);
        Drawable activeNotifications = getActivity().getResources().getDrawable(R.drawable.notifications_active);
        UIUtils.setDrawableGlobalTint(activeNotifications);
        Drawable activeMore = getActivity().getResources().getDrawable(R.drawable.active_more);
        UIUtils.setDrawableGlobalTint(activeMore);

        Drawable inactiveHome = getActivity().getResources().getDrawable(R.drawable.inactive_home);
        Drawable inactiveChats = getActivity().getResources().getDrawable(R.drawable.inactive_chats);
        Drawable inactiveNotifications = getActivity().getResources().getDrawable(R.drawable.notifcation_inactive);
        Drawable inactiveMeetings = getActivity().getResources().getDrawable(R.drawable.inactive_meetings);
        Drawable inactiveMore = getActivity().getResources().getDrawable(R.drawable.inactive_more);

        if (selectedFragmentIndex > 0 && !App.data.isChatEnabled()) {
            selectedFragmentIndex += 1;
        }

        switch (selectedFragmentIndex) {
            case 0:
                mHomeTv.setTextColor(purple);
                mChatsTv.setTextColor(inactive);
                mMeetingsTv.setTextColor(inactive);
                mNotificationsText.setTextColor(inactive);
                mMoreTv.setTextColor(inactive);
                mHomeBtn.setImageDrawable(activeHome);
                mMeetingsBtn.setImageDrawable(inactiveMeetings);
                mChatsBtn.setImageDrawable(inactiveChats);
                mNotificationsButton.setImageDrawable(inactiveNotifications);
                mMoreIv.setImageDrawable(inactiveMore);
                break;
            case 1:
                mHomeTv.setTextColor(inactive);
                mChatsTv.setTextColor(purple);
                mMeetingsTv.setTextColor(inactive);
                mNotificationsText.setTextColor(inactive);
                mMoreTv.setTextColor(inactive);
                mHomeBtn.setImageDrawable(inactiveHome);
                mChatsBtn.setImageDrawable(activeChats);
                mMeetingsBtn.setImageDrawable(inactiveMeetings);
                mNotificationsButton.setImageDrawable(inactiveNotifications);
                mMoreIv.setImageDrawable(inactiveMore);
                break;
            case 2:
                mHomeTv.setTextColor(inactive);
                mChatsTv.setTextColor(inactive);
                mMeetingsTv.setTextColor(purple);
                mNotificationsText.setTextColor(inactive);
                mMoreTv.setTextColor(inactive);
                mHomeBtn.setImageDrawable(inactiveHome);
                mChatsBtn.setImageDrawable(inactiveChats);
                mMeetingsBtn.setImageDrawable(activeMeetings);
                mNotificationsButton.setImageDrawable(inactiveNotifications);
                mMoreIv.setImageDrawable(inactiveMore);
                break;
            case 3:
                mHomeTv.setTextColor(inactive);
                mChatsTv.setTextColor(inactive);
                mMeetingsTv.setTextColor(inactive);
                mNotificationsText.setTextColor(purple);
                mMoreTv.setTextColor(inactive);
                mHomeBtn.setImageDrawable(inactiveHome);
                mChatsBtn.setImageDrawable(inactiveChats);
                mMeetingsBtn.setImageDrawable(inactiveMeetings);
                mNotificationsButton.setImageDrawable(activeNotifications);
                mMoreIv.setImageDrawable(inactiveMore);
                break;
            case 4:
                mHomeTv.setTextColor(inactive);
                mChatsTv.setTextColor(inactive);
                mMeetingsTv.setTextColor(inactive);
                mNotificationsText.setTextColor(inactive);
                mMoreTv.setTextColor(purple);
                mHomeBtn.setImageDrawable(inactiveHome);
                mChatsBtn.setImageDrawable(inactiveChats);
                mMeetingsBtn.setImageDrawable(inactiveMeetings);
                mNotificationsButton.setImageDrawable(inactiveNotifications);
                mMoreIv.setImageDrawable(activeMore);
                break;
        }

        mUnreadChatsIndicator.setColorFilter(Properties.getInstance().getGlobalColor());
        mUnreadMeetingsIndicator.setColorFilter(Properties.getInstance().getGlobalColor());
        unreadNotificationsIndicator.setColorFilter(Properties.getInstance().getGlobalColor());
    }

    /**
     * Refreshes the top bar for the current page. It handles the first-time overlay on the
     * schedule, bar visibility from the adapter, the profile and event images and the search hint,
     * then tints the progress views and restarts their pulse.
     */
    private void refreshToolbar() {

        Fragment fragment = mMenuPagerAdapter.getItem(mViewPager.getCurrentItem());

        if (fragment instanceof ScheduleFragment) {
            doFirstTimeCheck();
        }
        // The adapter answers per page. The create methods pass false for the schedule and
        // hosted-buyer pages and true for the rest.
        searchToolbar.setVisibility(mMenuPagerAdapter.getShouldShowToolbar(mViewPager.getCurrentItem()) ? View.VISIBLE : View.GONE);

        if (App.data.getUser() != null) {
            GlideUtils.loadImage(profileIcon, App.data.getUser().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, false);
        }

        // The view's tag remembers the last thumbnail URL, so the same image is not reloaded on
        // every refresh; a new container URL triggers one reload.
        if (App.data.getContainer() != null && App.data.getContainer().getThumbnailUrl() != null && !App.data.getContainer().getThumbnailUrl().equals(eventIcon.getTag())) {
            GlideUtils.loadImage(eventIcon, App.data.getContainer().getThumbnailUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, false);
            eventIcon.setTag(App.data.getContainer().getThumbnailUrl());
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The single space is a placeholder that the ImageSpan replaces with the search icon,
        // tinted with the global colour lightened by 0.3.
        sb.append(" ");
        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        Drawable d = App.getInstance().getDrawable(R.drawable.search_icon).mutate();
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        UIUtils.setDrawableTint(d, UIUtils.lighten(Properties.getInstance().getGlobalColor(), 0.3));
        ImageSpan span = new ImageSpan(d);
        sb.setSpan(span, sb.length() - 1, sb.length(), 0);

        // Hint text: the chats label on the chat page. Elsewhere it is the event prefix and
        // container name, or only the icon when no named container exists.
        if (isShowingChats()) {
            sb.append(" ").append(App.data.getTranslation().searchChats);
        } else {
            if (App.data.getContainer() != null && App.data.getContainer().getName() != null) {
                sb.append(" ").append(App.data.getTranslation().searchEventPrefix).append(" ").append(App.data.getContainer().getName());
            }
        }

        globalSearch.setHint(sb);
        globalSearch.setTextColor(Properties.getInstance().getGlobalColor());
        globalSearch.setHintTextColor(Properties.getInstance().getGlobalColor());

        // The search bar background must be a LayerDrawable, or this cast throws; layer 1 takes
        // the global tint.
        UIUtils.setDrawableLayer1GlobalTint((LayerDrawable) searchTopContainer.getBackground());

        initProgressAnimation();
        UIUtils.setImageGlobalTint(progressEdge);
        UIUtils.setImageGlobalTint(progressDot);

    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onCommunityFilterCleared() {
        Log.e(TAG, "t");
    }

    /**
     * Loads a fresh pulse animation on each call and starts it on the edge image, replacing any
     * animation already running there.
     */
    protected void initProgressAnimation() {
        Animation pulseAnimation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.pulse);
        progressEdge.startAnimation(pulseAnimation);
    }

    private void onProfileClick(View clickedView) {
        ProfileFragment fragment = new ProfileFragment();
        getMainFragmentActivity().addFragment(fragment, null, TAG, "Right", "Right");
    }

    /**
     * Does nothing without a current container; otherwise the container is passed serialized under
     * "container".
     */
    private void onEventClick(View clickedView) {
        if (App.data.getContainer() != null) {
            Bundle args = new Bundle();
            args.putSerializable("container", App.data.getContainer());

            CommunityProfileDialogFragment fragment = new CommunityProfileDialogFragment();
            getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Bottom");
        }
    }

    /**
     * Replaces the joined list with the server's list. More than one joined community means not a
     * single event, and CommunitiesLoadedEvent is posted at once. Zero or one falls through to the
     * recommended check. A failure or an unsuccessful response leaves the lists and the flag
     * unchanged.
     */
    private void checkForEventCount() {
        RetrofitApi.getInstance().getApiInterface().getContainers().enqueue(new Callback<BaseArrayModel<Container>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response) {

                if (!response.isSuccessful()) {
                    return;
                }

                App.data.getUserJoinedContainers().clear();
                App.data.getUserJoinedContainers().addAll(response.body().data);
                if (response.body().data.size() > 1) {
                    App.data.setSingleEvent(false);
                    EventBus.getDefault().post(new CommunitiesLoadedEvent());
                } else {
                    checkRecommendedEventCount();
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t) {

            }
        });
    }

    /**
     * Sets the single-event flag from recommended communities. For example, 1 joined and 3
     * recommended gives false, while 1 and 1 gives true. An unsuccessful response sets true
     * without posting; a network failure changes nothing and posts nothing.
     */
    private void checkRecommendedEventCount() {
        RetrofitApi.getInstance().getApiInterface().getContainerRecommended().enqueue(new Callback<BaseArrayModel<Container>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response) {
                if (!response.isSuccessful()) {
                    App.data.setSingleEvent(true);
                    return;
                }

                App.data.getUserDiscoverContainers().clear();
                App.data.getUserDiscoverContainers().addAll(response.body().data);
                App.data.setSingleEvent(response.body().data.size() <= 1);
                EventBus.getDefault().post(new CommunitiesLoadedEvent());
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t) {

            }
        });
    }

    private void doFirstTimeCheck() {
        if (App.data.isFirstTimeOnMeetings()) {
            showFirstTimeOverlay();
        }
    }

    /**
     * Needs a context and a non-empty event program. The inflated view is handed to an
     * OverlayController and added to overlayContainer, where it blocks Back until
     * ActionCloseFirstTimeScheduleOverlayEvent removes it.
     */
    private void showFirstTimeOverlay() {
        if (getContext() == null || App.data.isEventProgramEmpty()) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_schedule_first_time_overlay, null);
        new OverlayController(view);
        overlayContainer.addView(view);
    }

    @Subscribe
    public void onCloseFirstTimeOverlay(ActionCloseFirstTimeScheduleOverlayEvent event) {
        overlayContainer.removeAllViews();
    }

    /**
     * Hosted-buyer info can move the user into another phase, which can switch to or from the
     * hosted-buyer adapter.
     */
    @Subscribe
    public void onHostedBuyerInfoLoaded(HostedBuyerInfoLoaded event) {
        createAndSetAdapter(App.data.isChatEnabled());
        updateSearchContainerVisibility();
        updateEventContainerVisibility();
    }

    /**
     * Chooses the adapter. It is regular or home-feed, depending on whether the current user feed
     * is empty, when there is no hosted-buyer info or the phase is open or closed-scheduled;
     * otherwise it is the hosted-buyer adapter. A new adapter is set only when the type differs,
     * or for the first two the chat flag, so pages keep their state across refreshes. The toolbar
     * is refreshed in every case.
     */
    private void createAndSetAdapter(boolean isChatEnabled) {
        mChatsLl.setVisibility(isChatEnabled ? View.VISIBLE : View.GONE);
        if (App.data.getHostedBuyerInfo() == null || App.data.getHostedBuyerInfo().isOpenPhase() || App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
            if (App.data.getCurrentUserfeed().isEmpty()) {
                if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.REGULAR || mMenuPagerAdapter.isHasChat() != isChatEnabled) {
                    mMenuPagerAdapter = createRegularAdapter(isChatEnabled);
                    mViewPager.setAdapter(mMenuPagerAdapter);
                }
            } else {
                if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.HOME_FEED || mMenuPagerAdapter.isHasChat() != isChatEnabled) {
                    mMenuPagerAdapter = createAdapterForHomefeed(isChatEnabled);
                    mViewPager.setAdapter(mMenuPagerAdapter);
                }
            }
        } else {
            if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.HOSTED_BUYER) {
                mMenuPagerAdapter = createAdapterForHostedBuyer();
                mViewPager.setAdapter(mMenuPagerAdapter);
            }
        }

        refreshToolbar();
    }

    /**
     * Page order that the index shifts elsewhere depend on: Swipe, Chat when enabled, Schedule,
     * Notifications, More. That gives indices 0 to 4 with chat and 0 to 3 without.
     */
    private MenuPagerAdapterNew createRegularAdapter(boolean isChatEnabled) {
        MenuPagerAdapterNew menuAdapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.REGULAR, isChatEnabled);
        menuAdapter.addItem(new SwipeFragment(), true);
        if (isChatEnabled) {
            menuAdapter.addItem(new ChatListFragment(), true);
        }
        menuAdapter.addItem(new ScheduleFragment(), false);
        menuAdapter.addItem(new NotificationsListFragment(), true);
        menuAdapter.addItem(new MoreFragment(), true);

        return menuAdapter;
    }

    /**
     * Same order as the regular adapter, with the user feed instead of the swipe page at index 0.
     */
    private MenuPagerAdapterNew createAdapterForHomefeed(boolean isChatEnabled) {
        MenuPagerAdapterNew menuAdapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.HOME_FEED, isChatEnabled);
        menuAdapter.addItem(new UserfeedFragment(), true);
        if (isChatEnabled) {
            menuAdapter.addItem(new ChatListFragment(), true);
        }
        menuAdapter.addItem(new ScheduleFragment(), false);
        menuAdapter.addItem(new NotificationsListFragment(), true);
        menuAdapter.addItem(new MoreFragment(), true);
        return menuAdapter;
    }

    /**
     * Five pages and no chat flag: four hosted-buyer info pages, then More, the only one added
     * with the toolbar flag set to true.
     */
    private MenuPagerAdapterNew createAdapterForHostedBuyer() {
        MenuPagerAdapterNew menuAdapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.HOSTED_BUYER);
        menuAdapter.addItem(new HostedBuyerInfoFragment(), false);
        menuAdapter.addItem(new HostedBuyerInfoFragment(), false);
        menuAdapter.addItem(new HostedBuyerInfoFragment(), false);
        menuAdapter.addItem(new HostedBuyerInfoFragment(), false);
        menuAdapter.addItem(new MoreFragment(), true);
        return menuAdapter;
    }
}
