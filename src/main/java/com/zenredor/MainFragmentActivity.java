/*
 * Hosts the app's main screen: one fragment container that gets a menu fragment first, with chat,
 * profile, session, schedule, list, scanner and message screens then added or replaced on top,
 * each as a named back-stack entry. The static show and open helpers reach the live activity
 * through the static instance set in onCreate, so they only work after onCreate has run. On resume
 * it sends a user who is not signed in to a login activity chosen from app properties. It also
 * handles deeplink extras and local broadcasts, and replays offline badge scans and queued answers
 * when a connection is reported. Methods marked @Subscribe react to EventBus events: finish,
 * forbidden alerts, obsolete tokens (full logout), home feed refresh, and permission data that
 * sets chat availability per container.
 */
package com.zenredor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenredor.NRwhitelabel.NRWhiteLabelMainActivity;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.BackPressedEvent;
import com.zenredor.eventbus.FinishAllEvent;
import com.zenredor.eventbus.ForbiddenEvent;
import com.zenredor.eventbus.ObsoleteTokenEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.action.ActionRefreshHomeFeedEvent;
import com.zenredor.eventbus.userfeed.ApplicationPermissions;
import com.zenredor.eventbus.userfeed.ContainerPermission;
import com.zenredor.eventbus.userfeed.Permissions;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.GdprConsentFragment;
import com.zenredor.fragments.PersonalMessageFragment;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.profile.detailed.DetailedProfileFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.networking.HomeFeedEndpoint;
import com.zenredor.networking.HostedBuyerEndpoint;
import com.zenredor.networking.UserPermissionEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.scan.BarcodeFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.Properties;
import com.zenredor.util.TutorialManager;
import com.zenredor.util.model.Community;
import com.zenredor.util.model.Data;
import com.zenredor.util.model.Translation;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.Extension;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;
import com.zenredor.util.retrofit.postmodels.PostAnswer;
import com.zenredor.util.retrofit.postmodels.PostLinkedIn;
import com.zenredor.util.retrofit.postmodels.PostScanId;
import com.zenredor.util.widgets.QuitToaster;
import com.zenredor.whitelabel.SSOActivity;
import com.zenredor.whitelabel.WhiteLabelMainActivity;
import com.zenredor.whitelabel.WhiteLabelSSOLoginPassActivity;
import com.onesignal.OneSignal;

import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainFragmentActivity extends BaseActivityNew {

    /**
     * Log tag, also passed as a back-stack entry name by showThingListScreen.
     */
    private static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * Set in onCreate to the most recently created activity and not reset in this class, so
     * getInstance() returns null until the first onCreate. The profile helpers that take a user id
     * check for null; the other static helpers call addFragment on it directly.
     */
    private static MainFragmentActivity instance;
    /**
     * Id of the container view that every transaction, getFragmentOnTop and the onActivityResult
     * forwarding use. It is assigned in onCreate after setContentView and is 0 before that.
     */
    private int fragmentResource;
    /**
     * Created once with the activity and added as the first back-stack entry, named after the
     * MenuFragment class. popToSwipeView pops back to that entry. The referral receiver may
     * instead put a new MenuFragment instance in the container, which is not this field.
     */
    private final MenuFragment menuFragment = new MenuFragment();

    public static MainFragmentActivity getInstance() {
        return instance;
    }

    /**
     * Swaps the container's fragment for nFragment and records the change under tag, so a back pop
     * restores the previous fragment. Unlike addFragment, there is no tag lookup before
     * committing, and the four animations are fixed. Any exception, such as the
     * IllegalStateException that commit throws after the state is saved, is logged and swallowed,
     * so the screen simply stays as it was.
     */
    public void replaceFragment(Fragment nFragment, Bundle bundle, String tag) {
        try {
            if (bundle != null) {
                nFragment.setArguments(bundle);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.transition_drag_right, R.anim.transition_push_left, R.anim.transition_drag_left, R.anim.transition_push_right);
            ft.replace(fragmentResource, nFragment);
            ft.addToBackStack(tag);
            ft.commit();
        } catch (Exception e) {
            Log.e(TAG, " addFragment", e);
        }
    }

    /**
     * Adds nFragment on top of whatever the container already holds, so the screen underneath
     * stays attached. The side strings are compared case-sensitively and only three pairs set
     * animations: Right/Right, Bottom/Bottom and Right/Bottom. Any other pair, such as
     * "right"/"right" from showBarcodeScanner, commits with no custom animation. A null enterSide
     * throws NullPointerException, which the catch logs, so nothing is added.
     */
    public void addFragment(Fragment nFragment, Bundle bundle, String tag, String enterSide, String popExitSide) {
        try {
            if (bundle != null) {
                nFragment.setArguments(bundle);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (enterSide.equals("Right") && popExitSide.equals("Right")) {
                // The four ids are enter, exit, popEnter and popExit. Right/Right therefore slides
                // in from the right and slides out to the right when popped.
                ft.setCustomAnimations(R.anim.transition_drag_right, R.anim.transition_push_right, R.anim.transition_drag_right, R.anim.transition_push_right);
            } else if (enterSide.equals("Bottom") && popExitSide.equals("Bottom")) {
                ft.setCustomAnimations(R.anim.transition_drag_up, R.anim.transition_push_down, R.anim.transition_drag_up, R.anim.transition_push_down);
            } else if (enterSide.equals("Right") && popExitSide.equals("Bottom")) {
                // Mixed case: the screen enters from the right, but the pop pair is the bottom
                // one, so it leaves downward.
                ft.setCustomAnimations(R.anim.transition_drag_right, R.anim.transition_push_right, R.anim.transition_drag_up, R.anim.transition_push_down);
            }

            // The transaction is committed only when the manager finds no fragment under this tag.
            // The same string also names the back-stack entry.
            if (fm.findFragmentByTag(tag) == null) {
                ft.add(fragmentResource, nFragment);
                ft.addToBackStack(tag);
                ft.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, " addFragment", e);
        }
    }

    /**
     * Returns the fragment the manager finds for the container id. onBackPressed,
     * onActivityResult, the referral receiver and hideChatDialog all treat it as the visible
     * screen.
     */
    public Fragment getFragmentOnTop() {
        return getSupportFragmentManager().findFragmentById(fragmentResource);
    }

    /**
     * Puts the menu in as the bottom back-stack entry, so the count is at least 1 while it is
     * shown. onBackPressed relies on this: with exactly one entry left, it shows the quit toaster
     * instead of popping the container empty.
     */
    private void applyFirstFragment() {
        Log.i(TAG, "applyFirstFragment()");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentResource, menuFragment);
        ft.addToBackStack(MenuFragment.class.getName());
        ft.commit();
    }

    /**
     * Does nothing unless isResumedOnly() is true. Otherwise it pops everything above the menu
     * entry without removing that entry and selects menu page 0. Example: a stack of Menu, Chat,
     * Profile becomes Menu alone.
     */
    public void popToSwipeView() {

        if (!isResumedOnly()) {
            return;
        }
        popBackStackToTransactionName(MenuFragment.class.getName(), false);
        if (menuFragment == null) {
            return;
        }
        MenuFragment.setCurrentPage(0);
    }

    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    public void openCommunity() {
        Log.i(TAG, "openCommunity() " + App.getInstance().firstCommunityToOpen);

        // A negative firstCommunityToOpen skips the request entirely.
        if (App.getInstance().firstCommunityToOpen < 0) {
            return;
        }

        RetrofitApi.getInstance()
                .getApiInterface()
                .getContainerJoined(App.getInstance().firstCommunityToOpen)
                .enqueue(new Callback<BaseModel<Container>>() {

                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, final Response<BaseModel<Container>> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                    }
                });
    }

    /**
     * The top fragment gets the first chance to handle back: onBackClicked returning true means it
     * consumed the press. If it did not, the activity pops when more than one entry exists and
     * otherwise shows the quit toaster, so the menu entry is never popped by back. A top fragment
     * that is not a BaseFragmentNew, including an empty container, is popped directly. Example:
     * with Menu and Chat stacked and Chat returning false, Chat is popped. Every path ends by
     * posting BackPressedEvent, switching soft input to adjust-pan and hiding the keyboard.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() >= 1) {
            Fragment mFragmentOnTop = fm.findFragmentById(fragmentResource);
            if ((mFragmentOnTop instanceof BaseFragmentNew)) {
                BaseFragmentNew bfn = (BaseFragmentNew) fm.findFragmentById(fragmentResource);
                if (bfn != null) {
                    if (!bfn.onBackClicked()) {
                        if (fm.getBackStackEntryCount() > 1) {
                            popBackStack();
                        } else {
                            QuitToaster.getInstance().onBackClicked(getBaseContext());
                        }
                    }
                }

            } else {
                popBackStack();
            }
        } else {
            // An empty back stack can only be left through the quit toaster.
            QuitToaster.getInstance().onBackClicked(getBaseContext());
        }

        BackPressedEvent mBackPressedEvent = new BackPressedEvent();
        EventBus.getDefault().post(mBackPressedEvent);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        hideKeyboard();
    }

    @Override
    protected void bindView() {

    }

    public int getFragmentResource() {
        return fragmentResource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. super.onCreate restores any saved back stack. setContentView
        // must run before the holder id is used, and instance is set before
        // handleRedirectionDeeplink because showProfileDialog reads it through getInstance().
        super.onCreate(savedInstanceState);

        getWindow()
                .addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_main_fragment);

        instance = this;

        fragmentResource = R.id.activity_fragment_main_fragment_holder_fl;

        // After recreation the restored back stack is non-empty, so the menu is only added on a
        // fresh start. Adding it again would stack a second menu.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            applyFirstFragment();
        }

        // Returns early when no user is signed in, so push is only enabled for a known user.
        subscribeToPushService();

        // A CHECK_DEEPLINKING local broadcast makes the activity re-read its own intent extras
        // through checkForDeeplinking.
        IntentFilter uif = new IntentFilter();
        uif.addAction("CHECK_DEEPLINKING");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateChatIconReceiver, uif);

        handleRedirectionDeeplink();

        askForALocationPermissionsIfNeeded();
    }

    /**
     * Reads a JSON object from the branch_data extra as a string map and opens the profile given
     * by its userid entry. Example: {"userid":"42"} leads to showProfileDialog(42). All failures
     * are caught and printed, so startup continues without a profile: null extras
     * (NullPointerException), malformed JSON, or a non-numeric id (NumberFormatException). An
     * empty or absent userid is skipped.
     */
    private void handleRedirectionDeeplink() {

        Bundle extras = getIntent().getExtras();

        String branchData;

        try {
            branchData = extras.getString("branch_data");

            if (branchData != null) {
                // parsing branch data
                Gson gson = new Gson();
                Map<String, String> data = gson.fromJson(branchData, new TypeToken<Map<String, String>>() {
                }.getType());
                // get user id
                String userId = data.get("userid");
                if (!TextUtils.isEmpty(userId)) {
                    MainFragmentActivity.showProfileDialog(Long.parseLong(userId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {

        // NUMBER_OF_USES is incremented on every onStart, so returning from the background counts
        // as a use too. Example: 3 becomes 4. commit() writes synchronously before onStart
        // returns.
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("OPEN_REFERRAL_DIALOG");
        // Each start registers again, so the registration of an earlier start is dropped first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openCommunityReferralDialog);
        LocalBroadcastManager.getInstance(this).registerReceiver(openCommunityReferralDialog, filter);

        // increase number of times app was opened
        int numberOfTimes = App.getInstance().getSharedPrefs().getInt("NUMBER_OF_USES", 0);
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
        editor.putInt("NUMBER_OF_USES", numberOfTimes + 1);
        editor.commit();
    }

    /**
     * Listens for OPEN_REFERRAL_DIALOG from onStart until onDestroy, so it also fires while the
     * activity is stopped. With the menu on top it calls setFragment on it. Otherwise it replaces
     * the top screen with a fresh MenuFragment recorded under the MenuFragment class name.
     */
    private final BroadcastReceiver openCommunityReferralDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getFragmentOnTop() instanceof MenuFragment) {
                ((MenuFragment) getFragmentOnTop()).setFragment();
            } else {
                replaceFragment(new MenuFragment(), null, MenuFragment.class.getName());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        getWindow()
                .addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Deeplink extras are handled before the sign-in check, and each handled deeplink removes
        // its own keys.
        checkForDeeplinking();

        // Without a signed-in user, the login screen is chosen from properties. White label with
        // SSO goes to SSOActivity for the "saml" protocol and to WhiteLabelSSOLoginPassActivity
        // otherwise. White label without SSO goes to WhiteLabelMainActivity unless social login
        // comes first, in which case it goes to NRWhiteLabelMainActivity. Non-white-label apps go
        // to GripLoginPassActivity. The current extras are forwarded so deeplink data reaches the
        // login screen.
        if (App.getInstance().getSignedInUser() == null) {
            boolean isAppWhiteLabel = Properties.getInstance().IS_APP_WHITE_LABEL;
            boolean isSocialLoginFirst = Properties.getInstance().getSocialLoginFirst();
            boolean isSSOEnabled = Properties.getInstance().getIsSSOEnabled();
            String ssoProtocol = Properties.getInstance().getSsoProtocol();

            if (isAppWhiteLabel) {
                if (isSSOEnabled) {
                    if (ssoProtocol != null && ssoProtocol.equals("saml")) {
                        startActivity(new Intent(this, SSOActivity.class)
                                .putExtras(getIntent()));
                    } else {
                        startActivity(new Intent(this, WhiteLabelSSOLoginPassActivity.class)
                                .putExtras(getIntent()));
                    }
                    // finish() does not return, so the rest of onResume still runs after a
                    // redirect.
                    finish();
                } else if (!isSocialLoginFirst) {
                    startActivity(new Intent(this, WhiteLabelMainActivity.class)
                            .putExtras(getIntent()));
                    finish();
                } else {
                    startActivity(new Intent(this, NRWhiteLabelMainActivity.class)
                            .putExtras(getIntent()));
                    finish();
                }
            } else {
                startActivity(new Intent(this, GripLoginPassActivity.class)
                        .putExtras(getIntent()));
                finish();
            }
        }

        IntentFilter uif = new IntentFilter();
        uif.addAction("CHECK_DEEPLINKING");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateChatIconReceiver, uif);

        // A new receiver object is built on every resume and unregistered in onPause, so
        // connectivity is only watched while resumed. It counts as online if the broadcast's
        // networkInfo state is CONNECTED or the active network reports connected. In that case it
        // replays offline badge scans and queued answers.
        connectionBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent
                        .getParcelableExtra("networkInfo");
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo.State state = info.getState();

                if (state == NetworkInfo.State.CONNECTED
                        || (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())) {
                    checkScanIds();
                    uploadAnswers();
                }
            }
        };

        registerReceiver(connectionBR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Scans are also replayed directly on each resume, without waiting for a connectivity
        // broadcast. checkScanIds returns early when offline.
        checkScanIds();

        UserPermissionEndpoint.getChatPermissions();
    }

    /**
     * Results are passed on to the fragment in the container, so a fragment that started another
     * activity receives the result. An empty container is skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(fragmentResource);
        if (activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends one request per queued answer, all at once. An answer leaves the queue only when its
     * response is successful. An HTTP error or a network failure leaves it queued for the next
     * connectivity broadcast. Removal looks up the queue again at callback time and removes by the
     * PostAnswer object that was sent.
     */
    public void uploadAnswers() {
        final List<PostAnswer> answerQueued = App.data.getAnswerQueued();
        for (final PostAnswer postAnswer : answerQueued) {
            RetrofitApi.getInstance()
                    .getApiInterface()
                    .postAnswer(postAnswer.getContainerId(), postAnswer.getAnswerString(), postAnswer.getUserId()).enqueue(new Callback<BaseModel<Answer>>() {
                @Override
                public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, response.message());
                        return;
                    }
                    App.data.getAnswerQueued().remove(postAnswer);
                    Log.i(TAG, "Uploaded answered queued");
                }

                @Override
                public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Does nothing while offline. Each stored badge id is posted separately with the current
     * container id and user id as strings. Work runs on a new thread and results arrive on the
     * main thread.
     */
    public void checkScanIds() {
        if (!RetrofitApi.getInstance().checkIfInternet(this)) {
            return;
        }

        // The ids are copied first, so removals made by the callbacks change App.data's
        // collection, not the list being walked.
        final List<String> uuidAll = new ArrayList<>(App.data.getScannedOfflineBadgeIds());

        for (final String scanId : uuidAll) {
            RetrofitApi.getInstance()
                    .getApiInterface()
                    .postScanIds(App.data.getUser().getCurrentContainerId() + "", App.getCurrentUserId() + "", new PostScanId(scanId))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseArrayModel<Scan>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // An error drops the id without recording a scan, so that badge is not
                            // retried.
                            App.data.removeScannedBadgeId(scanId);
                        }

                        @Override
                        public void onNext(BaseArrayModel<Scan> scanModel) {

                            // Each returned scan is recorded under the posted id, and the id is
                            // removed. Example: id A returning two scans records two successful
                            // scans for A. An empty data list runs no iteration, so the id stays
                            // queued for the next attempt.
                            for (int i = 0; i < scanModel.data.size(); i++) {
                                Scan mScan = new Scan();
                                mScan.setScanId(scanId);
                                mScan.setName(scanModel.data.get(i).getName());
                                mScan.setThingId(scanModel.data.get(i).getThingId());

                                App.data.addSuccessfulScan(mScan);
                                App.data.removeScannedBadgeId(scanId);

                            }
                        }
                    });

        }
    }

    @Override
    protected void onPause() {
        // App data is saved on every pause, before the receiver is released.
        App.getInstance().saveDataAsync();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // That case is only logged.
            unregisterReceiver(connectionBR);
        } catch (Exception e) {
            Log.e("Receivers", e.getMessage(), e);
        }
        super.onPause();
    }

    /**
     * Needs a signed-in user. It re-enables OneSignal push and tags this device with the user's id
     * under the key thingID.
     */
    public void subscribeToPushService() {
        if (App.getInstance().getSignedInUser() == null) {
            return;
        }
        OneSignal.disablePush(false);
        OneSignal.sendTag("thingID", String.valueOf(App.getInstance().getSignedInUser().getId()));
    }

    public void unsubscribeFromPushService() {
        // Used by logout to stop push delivery to this device.
        OneSignal.disablePush(true);
    }

    /**
     * Falls back to the profile popup when chat is disabled. The same id is sent as both CHAT_ID
     * and USER_ID. With showKeyBoard set, the menu is switched to page 1 before the chat slides in
     * from the right. The conversation deeplink id is then reset to -1.
     */
    public void showChatDialog(long userId, boolean showKeyBoard) {
        if (!App.data.isChatEnabled()) {
            showProfileDialog(userId);
            return;
        }

        if (menuFragment != null && showKeyBoard) {
            MenuFragment.setCurrentPage(1);
        }

        ChatFragment nChatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("CHAT_ID", userId);
        bundle.putLong("USER_ID", userId);
        addFragment(nChatFragment, bundle, ChatFragment.class.getName(), "Right", "Right");
        App.data.setUserIDConversationDeeplink(-1L);
    }

    /**
     * Same as showChatDialog by id, but it also asks for swipe buttons and never changes the menu
     * page.
     */
    public void showInterestedInYouChatDialog(long chatId) {
        if (!App.data.isChatEnabled()) {
            showProfileDialog(chatId);
            return;
        }

        ChatFragment nChatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("CHAT_ID", chatId);
        bundle.putLong("USER_ID", chatId);
        bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
        addFragment(nChatFragment, bundle, ChatFragment.class.getName(), "Right", "Right");
        App.data.setUserIDConversationDeeplink(-1L);
    }

    /**
     * Unlike the id-based overload, this skips the chat-enabled check and leaves the conversation
     * deeplink id as it is. The whole item is passed serialized under BUNDLE_CHATITEM.
     */
    public void showChatDialog(ChatItem chatItem, boolean showKeyBoard) {
        Log.i(TAG, "showChatDialog");
        if (menuFragment != null && showKeyBoard) {
            MenuFragment.setCurrentPage(1);
        }

        ChatFragment nChatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CHATITEM", chatItem);
        addFragment(nChatFragment, bundle, ChatFragment.class.getName(), "Right", "Right");
    }

    public static void showProfileDialog(long userId) {
        // Defaults: no user, community or listeners, swipe buttons shown, not an artificial match,
        // not from the swipe screen.
        showProfileDialog(userId, null, null, true, null, null, false, false);
    }

    public static void showProfileDialog(User user) {
        ThingPopupFragment thingPopupFragment = new ThingPopupFragment();
        Bundle dialogBundle = new Bundle();
        // The id goes through intValue() before putLong, so it is narrowed to int. Example:
        // 2147483648 is stored as -2147483648.
        dialogBundle.putLong("USER_ID", user.getId().intValue());
        dialogBundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
        dialogBundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
        getInstance().addFragment(thingPopupFragment, dialogBundle, ThingPopupFragment.class.getName(), "Bottom", "Bottom");
    }

    public static void showProfileDialog(final com.zenredor.util.model.User user, final Community community, boolean showSwipeButtons, DetailedProfileFragment.DetailedProfileInterface listener) {
        showProfileDialog(user.getId(), user, community, showSwipeButtons, listener, null, false, false);
    }

    public static void showProfileDialog(final com.zenredor.util.model.User user, final Community community, boolean showSwipeButtons, DetailedProfileFragment.DetailedProfileInterface listener, DetailedProfileFragment.DetailedProfileAnswerListener answerListener, boolean isArtificialyMatched) {
        showProfileDialog(user.getId(), user, community, showSwipeButtons, listener, answerListener, isArtificialyMatched, false);
    }

    /**
     * Returns silently when no activity instance exists. BUNDLE_USER and BUNDLE_COMMUNITY are only
     * put when non-null, and BUNDLE_ARTIFICIAL_MATCH only when true, so those keys can be absent.
     * The toolbar flag is always true. The popup slides up from the bottom.
     */
    public static void showProfileDialog(long userId, final com.zenredor.util.model.User user, final Community community, boolean showSwipeButtons, DetailedProfileFragment.DetailedProfileInterface listener, DetailedProfileFragment.DetailedProfileAnswerListener answerListener, boolean isArtificialyMatched, boolean fromSwipeScreen) {
        if (getInstance() == null) {
            return;
        }

        ThingPopupFragment thingPopupFragment = new ThingPopupFragment();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("USER_ID", userId);
        dialogBundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", showSwipeButtons);
        if (user != null) {
            dialogBundle.putSerializable("BUNDLE_USER", user);
        }
        if (community != null) {
            dialogBundle.putSerializable("BUNDLE_COMMUNITY", community);
        }
        if (isArtificialyMatched) {
            dialogBundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
        }
        dialogBundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
        dialogBundle.putBoolean("FROM_SWIPE_SCREEN", fromSwipeScreen);
        getInstance().addFragment(thingPopupFragment, dialogBundle, ThingPopupFragment.class.getName(), "Bottom", "Bottom");
    }

    /**
     * Fixed flags: no swipe buttons, toolbar shown, artificial match set. It slides in from the
     * right rather than from the bottom like the other profile popups.
     */
    public static void showSimpleProfileDialogFromRight(long userId) {
        if (getInstance() == null) {
            return;
        }

        ThingPopupFragment thingPopupFragment = new ThingPopupFragment();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("USER_ID", userId);
        dialogBundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
        dialogBundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
        dialogBundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
        dialogBundle.putBoolean("FROM_SWIPE_SCREEN", false);
        getInstance().addFragment(thingPopupFragment, dialogBundle, ThingPopupFragment.class.getName(), "Right", "Right");
    }

    /**
     * Both ids are converted to strings before they go in the bundle.
     */
    public static void showMeetingScreen(long itemID, String url, long thingID) {
        MeetingFragment meetingFragment = new MeetingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_MEETING_ID", String.valueOf(itemID));
        bundle.putString("ARGS_MEETING_URL", url);
        bundle.putString("ARGS_MEETING_THING_ID", String.valueOf(thingID));
        getInstance().addFragment(meetingFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
    }

    /**
     * Same as openSessionDetails: both record the session screen under the MeetingFragment class
     * name.
     */
    public static void showSession(String sessionId) {
        SessionDetailsFragment sessionFragment = new SessionDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_SESSION_ID", sessionId);
        getInstance().addFragment(sessionFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
    }

    public static void openSessionDetails(String sessionId) {
        SessionDetailsFragment sessionFragment = new SessionDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_SESSION_ID", sessionId);
        getInstance().addFragment(sessionFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
    }

    /**
     * Removes the top fragment only if it is a ChatFragment. Otherwise the cast throws
     * ClassCastException, which is printed, and nothing changes. commitAllowingStateLoss lets the
     * removal go through even after the state was saved.
     */
    public void hideChatDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        try {
            ft.remove(((ChatFragment) getFragmentOnTop()));
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showGdprConsentScreen() {
        GdprConsentFragment gdprConsentFragment = new GdprConsentFragment();
        Bundle b = new Bundle();
        // An empty, non-null bundle is passed, so setArguments is still called.
        getInstance().addFragment(gdprConsentFragment, b, GdprConsentFragment.class.getName(), "Bottom", "Bottom");
    }

    public static void showSwipeScreen(String toolBarText) {
        SwipeFragment swipeFragment = new SwipeFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARGS_SHOULD_SHOW_TOP_TOOLBAR", true);
        b.putString("ARGS_TOP_TOOLBAR_TEXT", toolBarText);
        getInstance().addFragment(swipeFragment, b, SwipeFragment.class.getName(), "Right", "Right");
    }

    public static void showEventProgramScreen(String toolbarText) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARGS_SHOULD_SHOW_TOP_TOOLBAR", true);
        b.putString("ARGS_TOP_TOOLBAR_TEXT", toolbarText);

        b.putBoolean("ARGS_HIDE_TABS", true);
        // Opens the schedule on tab 1 with the tabs and the inner toolbar hidden.
        // showMyScheduleScreen uses tab 0.
        b.putInt("ARGS_DEFAULT_TAB_TO_OPEN", 1);
        b.putBoolean("ARGS_HIDE_ENTIRE_TOOLBAR", true);
        getInstance().addFragment(scheduleFragment, b, ScheduleFragment.class.getName(), "Right", "Right");
    }

    public static void showMyScheduleScreen(UserfeedItem userfeedItem) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        // Status filters live in shared App.data and are reset before each open. A "scheduled"
        // context filters to accepted, and "pending" filters to both pending and awaiting
        // response, compared case-insensitively. Any other context leaves no status filter.
        App.data.clearAllScheduleFilterValues();
        if ("scheduled".equalsIgnoreCase(userfeedItem.getContentContext())) {
            App.data.addSelectedScheuleFilterValue("status", "accepted");
        } else if ("pending".equalsIgnoreCase(userfeedItem.getContentContext())) {
            App.data.addSelectedScheuleFilterValue("status", "pending");
            App.data.addSelectedScheuleFilterValue("status", "awaiting response");
        }
        Bundle b = new Bundle();
        b.putBoolean("ARGS_SHOULD_SHOW_TOP_TOOLBAR", true);
        b.putString("ARGS_TOP_TOOLBAR_TEXT", userfeedItem.getTitle());
        b.putBoolean("ARGS_HIDE_TABS", true);
        b.putInt("ARGS_DEFAULT_TAB_TO_OPEN", 0);
        b.putBoolean("ARGS_HIDE_ENTIRE_TOOLBAR", true);
        getInstance().addFragment(scheduleFragment, b, ScheduleFragment.class.getName(), "Right", "Right");
    }
    
    public static void showChatListScreen(String toolbarText) {
        ChatListFragment chatFragment = new ChatListFragment();
        Bundle b = new Bundle();
        b.putBoolean("ARGS_SHOULD_SHOW_TOP_TOOLBAR", true);
        b.putString("ARGS_TOP_TOOLBAR_TEXT", toolbarText);
        getInstance().addFragment(chatFragment, b, ChatListFragment.class.getName(), "Right", "Right");
    }

    /**
     * Needs a logged-in user, because the community id comes from getSignedInUser(). The back stack
     * entry is named after this activity, not the list fragment.
     */
    public static void showThingListScreen(String title, String url) {
        Bundle extras = new Bundle();
        extras.putString("layout", "attendee_list");
        extras.putString("url", url);
        extras.putString("name", title);
        extras.putInt("community_id", App.getInstance().getSignedInUser().getLastCommunitySwipedId());
        // This is the only helper here that turns the top toolbar off.
        extras.putBoolean("ARGS_SHOULD_SHOW_TOP_TOOLBAR", false);
        
        ListExpandedFragment listExpandedFragment = new ListExpandedFragment();
        getInstance().addFragment(listExpandedFragment, extras, TAG, "Right", "Right");
    }

    public static void openWebPage(String clickActionURL, String clickActionTitle, String clickActionPopup) {
        // Link handling, including how the popup flag is used, is delegated entirely to
        // Utils.handleLinkClicks.
        Utils.handleLinkClicks(clickActionURL, clickActionTitle, clickActionPopup);
    }

    public static void openPersonalMessageScreen(String message) {
        Bundle b = new Bundle();
        b.putString("ARGS_MESSAGE", message);
        PersonalMessageFragment personalMsgDialog = new PersonalMessageFragment();
        getInstance().addFragment(personalMsgDialog, b, "PersonalMessageFragment", "Right", "Right");
    }

    /**
     * Replaced with a new receiver on each onResume and unregistered in onPause.
     */
    private BroadcastReceiver connectionBR;

    /**
     * Handles a pending deeplink stored in the activity's own intent. BUNDLE_ID reads as 0 when
     * missing, and the type reads as -1. Types 1001 and 1002 both open the chat with the keyboard
     * page selected; other types are ignored. Example: type 1001 with id 57 calls
     * showChatDialog(57, true).
     */
    private void checkForDeeplinking() {

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        Long chatId = bundle.getLong("BUNDLE_ID");
        int deeplinkType = bundle.getInt("BUNDLE_DEEPLINK_TYPE", -1);

        switch (deeplinkType) {
            case 1001:
                showChatDialog(chatId, true);
                break;
            case 1002:
                showChatDialog(chatId, true);
                break;
        }

        // Both keys are removed and written back into the intent, so the same deeplink is not
        // handled again on the next resume or CHECK_DEEPLINKING broadcast.
        bundle.remove("BUNDLE_ID");
        bundle.remove("BUNDLE_DEEPLINK_TYPE");
        setIntent(getIntent().replaceExtras(bundle));
    }

    /**
     * An asynchronous pop that is skipped while isStopped is set, which leaves the back stack
     * unchanged.
     */
    public void popBackStack() {
        if (!isStopped) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Runs the pop synchronously and has no stopped check, unlike popBackStack.
     */
    public void popBackStackImmediate() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Pops down to the named entry. Inclusive also pops that entry. Example: with Menu, Chat and
     * Profile stacked, popping to Menu non-inclusively leaves Menu, and inclusively leaves
     * nothing.
     */
    public void popBackStackToTransactionName(String transactionName, boolean inclusive) {
        if (inclusive) {
            getSupportFragmentManager().popBackStack(transactionName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getSupportFragmentManager().popBackStack(transactionName, 0);
        }
    }

    /**
     * Synchronous version of popBackStackToTransactionName. Its boolean result is ignored.
     */
    public void popBackStackImmediateToTransactionName(String transactionName, boolean inclusive) {
        if (inclusive) {
            getSupportFragmentManager().popBackStackImmediate(transactionName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getSupportFragmentManager().popBackStackImmediate(transactionName, 0);
        }
    }

    /**
     * Holds the current dialog so the login callbacks can dismiss it or retry the login on it.
     */
    private LinkedInDialogFragment mLinkedInDialogFragment;

    /**
     * Shows the login dialog through a transaction added to the back stack with no name. A
     * non-null token saves data, notifies the listener (which may be null) and dismisses the
     * dialog. A null token shows the generic error. A login error offers retry, which runs the
     * stored token through the same dialog again, or cancel, which dismisses it, opens
     * GripLoginPassActivity and finishes this activity.
     */
    public void showLoginDialog(final OLoggedInListenter mOLoggedInListener) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        mLinkedInDialogFragment = new LinkedInDialogFragment();
        mLinkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {

            @Override
            public void onLoginSuccess(UserLogged token) {

                if (MainFragmentActivity.this == null) {
                    return;
                }

                if (token != null) {

                    App.getInstance().saveDataAsync();

                    if (mOLoggedInListener != null) {
                        mOLoggedInListener.onLoggedIn();
                    }


                    if (mLinkedInDialogFragment != null) {
                        mLinkedInDialogFragment.dismiss();
                    }
                } else {

                    ErrorHandler.onError(MainFragmentActivity.this, false, null);
                }
            }

            @Override
            public void onLoginError() {

                if (MainFragmentActivity.this == null) {
                    return;
                }
                ErrorHandler.onAPIConnectionError(MainFragmentActivity.this, false, new ErrorHandler.OnRetryDialogListener() {
                    @Override
                    public void onRetry() {
                        if (mLinkedInDialogFragment != null) {
                            mLinkedInDialogFragment.getLogin(App.data.getLinkedInToken());
                        }
                    }

                    @Override
                    public void onCancel() {
                        mLinkedInDialogFragment.dismiss();

                        Intent myIntent = new Intent(getBaseContext(), GripLoginPassActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
            }
        });

        mLinkedInDialogFragment.show(ft, mLinkedInDialogFragment.getClass().getSimpleName());

    }

    /**
     * Posts the stored login token and calls the listener on success, so the listener must be
     * non-null. An HTTP error or a network failure sends the user to GripLoginPassActivity and
     * finishes this activity. The response body is not read here.
     */
    public void getTokenInBackground(final OLoggedInListenter mOLoggedInListenter) {

        double latitude = 0;
        double longitude = 0;

        if (App.getInstance().getCurrentLocation() != null) {
            latitude = App.getInstance().getCurrentLocation().getLatitude();
            longitude = App.getInstance().getCurrentLocation().getLongitude();
        }

        RetrofitApi.getInstance()
                .getApiInterface()
                .postLoginLinkedIn(App.data.getLinkedInToken(), new PostLinkedIn("", "linked")).enqueue(new Callback<BaseModel<UserLogged>>() {

            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if (!response.isSuccessful()) {

                    // make user enter details manually if something is wrong
                    Intent myIntent = new Intent(getBaseContext(), GripLoginPassActivity.class);
                    startActivity(myIntent);
                    finish();

                    Log.e(TAG, response.message());
                    return;
                }

                mOLoggedInListenter.onLoggedIn();
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                Intent myIntent = new Intent(getBaseContext(), GripLoginPassActivity.class);
                startActivity(myIntent);
                finish();
            }
        });

    }

    /**
     * Called once a login attempt made through this activity has succeeded.
     */
    public interface OLoggedInListenter {
        void onLoggedIn();
    }


    /**
     * The order of steps matters. Push is stopped and the stored token removed first. Then the
     * tutorial state is reset and App.data is replaced with empty Data that keeps only the
     * translation, and that data is saved. Only then is LauncherMainActivity started with the
     * current extras and data and FLAG_ACTIVITY_CLEAR_TOP, this activity finished, and
     * App.logout() called last.
     */
    public void logout() {

        String accessTokenTemp = null;
        if (App.data.getUser() != null) {
            accessTokenTemp = App.data.getUser().getAccessToken();
        }

        String subs = null;
        if (App.data.getUser() != null) {
            subs = String.valueOf(App.getCurrentUserId());
        }

        unsubscribeFromPushService();

        clearToken();
        TutorialManager.reset(getApplicationContext());
        // The translation is carried into the fresh Data, so translated texts read from App.data
        // stay available after logout.
        Translation translation = App.data.getTranslation();
        App.data = new Data();
        App.data.setTranslation(translation);
        App.getInstance().saveDataAsync();

        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        String activityName = intent.getComponent().getClassName();

        Intent myIntent = new Intent(getBaseContext(), LauncherMainActivity.class)
                .putExtras(getIntent())
                .setData(getIntent().getData())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);

        finish();

        App.getInstance().logout();
    }


    /**
     * Removes only ACCESS_TOKEN. commit() writes synchronously, so the token is gone before logout
     * restarts the app.
     */
    public void clearToken() {
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();

        editor.remove("ACCESS_TOKEN");

        editor.commit();
    }


    /**
     * Its only job is to re-run checkForDeeplinking when a CHECK_DEEPLINKING broadcast arrives.
     */
    private final BroadcastReceiver mUpdateChatIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForDeeplinking();
        }
    };

    @Override
    public void onDestroy() {
        // Both local receivers are released here. connectionBR was already unregistered in
        // onPause.
        if (mUpdateChatIconReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateChatIconReceiver);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(openCommunityReferralDialog);

        super.onDestroy();
    }

    @Subscribe
    public void onFinishEvent(FinishAllEvent event) {
        finish();
    }

    @Subscribe
    public void onForbiddenEvent(ForbiddenEvent event) {
        showForbiddenAlert();
    }

    @Subscribe
    public void onObsoleteToken(ObsoleteTokenEvent event) {
        logout();
    }

    @Subscribe
    public void onApiCallFailed(ApiCallFailedEvent event) {
        if ("TAG_GET_HOME_FEED".equals(event.getTag())) {
            hideProgress();
        }
    }

    private void showForbiddenAlert() {
        // Both texts come from the current translation. The positive button has no listener and
        // only dismisses the alert.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(App.data.getTranslation().permissionForbiddenMessage)
                .setPositiveButton(App.data.getTranslation().apptourDone, null).show();
    }

    @Subscribe
    public void showMeetingLimitReached(SessionLimitReachedEvent event) {
        showAndLogError(App.data.getTranslation().sessionMaxAttendeesReached);
    }

    @Subscribe
    public void onRefreshHomeFeedAction(ActionRefreshHomeFeedEvent event) {
        HomeFeedEndpoint.getHomeFeed();
    }

    private void askForALocationPermissionsIfNeeded() {

        // Runtime permission requests only exist from API 23 on. Below that the method returns
        // without asking. A grant leads PermissionRequestCallback to set up click-to-connect and
        // floor plans; a denial is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        new PermissionWrapper.Builder(this)
                .addPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .addRequestPermissionsCallBack(new PermissionRequestCallback(this))
                .build()
                .request();
    }

    /**
     * The system scanner is used unless the container's barcode extension says otherwise. In that
     * case the PDF417 scanner opens if an API key is configured, and a translated error is shown
     * if not. Both scanners use the tag "BarcodeFragment". The lowercase side strings match no
     * animation pair, so they appear without custom animation.
     */
    public void showBarcodeScanner() {

        if (isSystemScan()) {
            addFragment(new BarcodeFragment(), null, "BarcodeFragment", "right", "right");
            return;
        }

        if (!TextUtils.isEmpty(Properties.getInstance().getScannerPdf417ApiKey())) {
            addFragment(new BarcodeScanPDF417Fragment(), null, "BarcodeFragment", "right", "right");
        } else {
            showAndLogError(App.data.getTranslation().scanActionError);
        }
    }

    /**
     * A missing container or a missing barcode extension defaults to the system scanner.
     */
    private boolean isSystemScan() {
        Container container = App.data.getContainer();
        if (container == null) {
            return true;
        }
        Extension barcodeScanExtension = container.getBarcodeScanExtension();
        if (barcodeScanExtension == null) {
            return true;
        }
        return barcodeScanExtension.isSystemScan();
    }

    public void showQRCodeScreen(String userData) {
        // A null userData opens nothing.
        if (userData != null) {
            ProfileQRCodeFragment newFrag = new ProfileQRCodeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARGS_SCAN_ID", userData);
            addFragment(newFrag, bundle, ProfileQRCodeFragment.class.getName(), "Right", "Right");
        }
    }

    /**
     * Builds a map from container id to chat permission and replaces App.data's map with it. The
     * permissions of each container are checked in order: a non-matching one writes false, and
     * can_chat writes true and stops the scan. The result is therefore true exactly when can_chat
     * is present. Example: [view, can_chat] writes false, then true. A container with no
     * permissions gets no entry, and a repeated container id keeps the last value.
     */
    @Subscribe
    public void onChatEnabledEvent(ApplicationPermissions response) {
        if (response.getData() != null) {
            HashMap<Integer, Boolean> permissionMap = new HashMap<>();

            for (ContainerPermission containerPermission : response.getData().getContainerPermissions()) {
                for (Permissions permission : containerPermission.getPermissions()) {
                    if (TextUtils.equals(permission.getAction(), "can_chat")) {
                        permissionMap.put(containerPermission.getContainerId(), true);
                        break;
                    }
                    permissionMap.put(containerPermission.getContainerId(), false);
                }
            }
            App.data.setChatPermissions(permissionMap);
        }
        // The home feed and hosted-buyer status are refreshed even when the response has no data.
        HomeFeedEndpoint.getHomeFeed();
        HostedBuyerEndpoint.checkHostedBuyerStatus();
    }
}
