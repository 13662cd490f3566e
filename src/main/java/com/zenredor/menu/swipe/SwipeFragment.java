/*
 * Drives a swipeable stack of recommended-user cards for the user's current container (community).
 * Cards are fetched with Retrofit into the users list, which is copied into App.data's user
 * matches and saved after each change, and shown through a ProfileCardLinkedAdapter inside a
 * SwipeFlingAdapterView. Fling callbacks remove a card, save the shorter list and post a yes or no
 * answer, or open a match dialog when the other user has already said yes. The first left swipe
 * and the first right swipe each show a confirm dialog instead. bindView must run before
 * initResources, which builds the adapter, broadcast receivers and listeners that setFragment,
 * EventBus events and local broadcasts later use to refresh headers, overlay texts and the loading
 * spinner.
 */
package com.zenredor.menu.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ColorChangedEvent;
import com.zenredor.eventbus.CommunitiesLoadedEvent;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.profile.detailed.DetailedProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.threading.ThreadManager;
import com.zenredor.tutorial.TutorialFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.TutorialManager;
import com.zenredor.util.UIUtils;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.CommunityJoinedAdapter;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.communities.AllCommunitiesFragment;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.GdprConsentInfo;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostAnswer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the callback target for the match dialog, the fling container (swipes and taps), the
 * community filter dialog, the detailed profile answer buttons and the community list, so most
 * user actions come back into this class.
 */
public class SwipeFragment extends BasePagerFragment implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener, CommunityFilterDialogFragment.CommunityFilterClearListener, DetailedProfileFragment.DetailedProfileAnswerListener, AllCommunitiesFragment.DismissListener {

    public static final String TAG = "SwipeFragment";

    /**
     * Set only by getInstance when null, and never cleared in this class, so every later call
     * returns the same object.
     */
    private static SwipeFragment instance;
    /**
     * Stays -1 until setContainetHeaders finds a cached container, then holds that container's id.
     * It is static so getCurrentSwipingId can read it without an instance.
     */
    private static int currentlySwiping = -1;

    private LinearLayout mMainLinearLayout;

    /**
     * The working card stack. Most updates hand this same list to the adapter with setItems(users)
     * and then copy it into App.data's user matches. The loading code treats more than 4 entries
     * as enough cards and 1 to 3 entries as time to fetch more.
     */
    private ArrayList<User> users = new ArrayList<>();
    private ProfileCardLinkedAdapter adapter;
    private TextView mFetchingCardsTv, mSponsoredByTv;

    private Button noMoreJoinCommunitiesBtn;
    private Button mSwipeAgainButton;
    private Button filterBtn;
    private TextView overlayTitleTextTv;
    private TextView overlaySubtitleTextTv;
    private TextView communityLabelTv;
    private TextView communityNameTv;
    private LinearLayout swipeCommunityLl;
    private GifImageView animationIv;
    private ImageView mSponsorImageIv;
    private ImageView communityIv;
    private FrameLayout mAnimationLayout;
    private FrameLayout fragmentMenuSwipeNoMoreOverlayFl;
    private FrameLayout mTutorialFl;
    private FrameLayout communityHeader;

    //User id to open a chat with once the fragment is set
    private long userToDeeplinkId = -1;

    /**
     * Set only from a tutorial response that holds at least one card, so it stays null when the
     * request fails or returns nothing.
     */
    public BaseArrayModel<TutorialCards> tutorial;

    /**
     * Replaced by createLoadingAnimation on each color change. setProgressVisible starts and
     * resets it, so it has to exist before the first setProgressVisible call.
     */
    private GifDrawable animationDrawable;

    private SwipeFlingAdapterView flingContainer;

    /**
     * Holds the community filter dialog most recently built by showCommunityFilterDialog.
     */
    private CommunityFilterDialogFragment mSwipeMatchDialogFragment;

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static SwipeFragment getInstance() {
        if (instance == null) {
            instance = new SwipeFragment();
        }
        return instance;
    }

    /**
     * Initializes page resources
     */
    @Override
    public void initResources(View view) {

        mSponsoredByTv.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreenSponsorLabel);
        // INVISIBLE rather than GONE keeps the label's space in the loading layout, so the sponsor
        // image does not shift.
        mSponsoredByTv.setVisibility(View.INVISIBLE);

        mFetchingCardsTv.setText(App.data.getTranslation().swipeScreenFetchingRecommendations);

        //Create the adapter that shows the user cards
        adapter = createAdapter();
        adapter.setCardType(0);
        adapter.notifyDataSetChanged();

        // Drops card views built by an earlier adapter before the new one is attached, so cards
        // from a previous initResources call do not stay on screen.
        flingContainer.removeAllViewsInLayout();

        flingContainer.setAdapter(adapter);

        // The stack is rebuilt from the saved matches. Right after the clear, users.size() == 0
        // always holds, so only the saved list's size decides the refill.
        users.clear();
        adapter.setItems(null);
        if (App.getInstance().data.getUserMatches().size() != 0 && users.size() == 0) {
            users.addAll(App.getInstance().data.getUserMatches());
            // The outer check already ensures the saved list is not empty, so the ternary always
            // passes that list. At this point the adapter holds App's list itself, not users;
            // later changes call setItems(users) instead.
            adapter.setItems(App.getInstance().data.getUserMatches().isEmpty() ? null : App.getInstance().data.getUserMatches());
        }

        showBannerImage();

        // Must come before setProgressVisible(true) below, because setProgressVisible calls
        // isRunning on animationDrawable.
        createLoadingAnimation();

        // Hidden in single-event mode. onCommunitiesLoaded applies the same rule again once
        // communities arrive.
        noMoreJoinCommunitiesBtn.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);
        noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communityNoCardsSwitch);
        // Replaces the onViewClicked listener set in bindView. onViewClicked's switch has no case
        // for this button's id, so this listener is what gives the button an action.
        noMoreJoinCommunitiesBtn.setOnClickListener(view1 -> showCommunityFilterDialog());

        // initBroadcasters unregisters any receivers from an earlier call first, so calling
        // initResources again leaves exactly one registration per action.
        initBroadcasters();

        // Up to 4 cards are drawn stacked. The min-stack value of 4 is the threshold the library
        // uses to call onAdapterAboutToEmpty.
        flingContainer.setMaxVisible(4);
        flingContainer.setMinStackInAdapter(4);
        flingContainer.setFlingListener(this);
        flingContainer.setOnItemClickListener(this);

        // One-shot layout listener. It removes itself after the first pass, so App's fling size is
        // recorded once per initResources call.
        flingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (flingContainer == null) {
                    return;
                }
                // Read after layout, because before the first layout pass getHeight and getWidth
                // return 0.
                App.FLING_VIEW_HEIGHT = flingContainer.getHeight();
                App.FLING_VIEW_WIDTH = flingContainer.getWidth();
                flingContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        //Filter dialog long click to clear
        filterBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press skips the dialog and clears filters at once. Returning true
                // consumes the event, so no ordinary click follows.
                clearFilters();
                return true;
            }
        });

        FontContainer.setFont(App.latoRegular,
                communityLabelTv, overlaySubtitleTextTv, filterBtn, mSponsoredByTv);

        FontContainer.setFont(App.latoBold,
                communityNameTv, noMoreJoinCommunitiesBtn, mFetchingCardsTv, mSwipeAgainButton, overlayTitleTextTv);

        // Tints the buttons' compound drawables so the icons match the global color.
        UIUtils.setDrawableGlobalTint(noMoreJoinCommunitiesBtn);
        UIUtils.setDrawableGlobalTint(mSwipeAgainButton);

        //Show the loading circle when a swipe community is active
        if (App.data.getSwipeActiveCommunityId() != -1) {
            // When a swipe community is active, the spinner stays up until handleDelayedProgress
            // hides it after a card load finishes.
            setProgressVisible(true);
        }
        //Init the tutorial cards ONCE
        if (!App.getInstance().data.isHasSeenTutorialCards()) {
            // The flag is set and saved before the tutorial request, so a failed request is not
            // retried on the next start.
            App.getInstance().data.setHasSeenTutorialCards(true);
            TutorialManager.save(getActivity().getApplicationContext());
            initTutorial();
        }
    }

    /**
     * Loads the logo only when the cached container has a non-empty sponsor logo URL; otherwise
     * the image view is left as it is. handleDelayedProgress applies the same URL test to choose
     * its 2 second delay.
     */
    private void showBannerImage() {
        String bannerImageUrl = null;
        if (App.data != null && App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getSponsorLogoUrl())) {
            bannerImageUrl = App.data.getContainer().getSponsorLogoUrl();
        }

        if (!TextUtils.isEmpty(bannerImageUrl)) {
            GlideUtils.loadImage(mSponsorImageIv, bannerImageUrl, App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }
    }

    /**
     * Wires card buttons to navigation. Chat, LinkedIn and more presses are empty callbacks here,
     * so those buttons do nothing from this screen.
     */
    private ProfileCardLinkedAdapter createAdapter() {
        return new ProfileCardLinkedAdapter(getActivity(), flingContainer, new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
            @Override
            public void onRepresentPressed(int id, String url) {
                Bundle bundle = new Bundle();
                // The int id is widened to a long, because the receiving fragment reads USER_ID as
                // a long.
                bundle.putLong("USER_ID", id);
                bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                bundle.putSerializable("BUNDLE_COMMUNITY", App.getInstance().data.getSwipeActiveCommunity());
                bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);

                getMainFragmentActivity().addFragment(new ThingPopupFragment(), bundle, "ThingPopupFragment", "Right", "Right");
            }

            @Override
            public void onLinkedInPressed(User item) {

            }

            @Override
            public void onExtraInfoPressed(int position, String url) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                // Link positions map to titles as 0 website, 1 Facebook, 2 Twitter and 3 LinkedIn.
                // Any other position still opens the webview with the URL but no title.
                if (position == 0) {
                    bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksWebsite);
                } else if (position == 2) {
                    bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksTwitter);
                } else if (position == 1) {
                    bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksFacebook);
                } else if (position == 3) {
                    bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksLinkedIn);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onChatPressed(User item) {

            }

            @Override
            public void onRequestMeeting(User user, boolean reason, int id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                // The boolean that arrives as reason is passed on as the reschedule flag, and id
                // is passed on as meeting_id.
                bundle.putBoolean("reschedule", reason);
                bundle.putInt("meeting_id", id);
                getMainFragmentActivity().addFragment(new CreateMeetingFragment(), bundle, CreateMeetingFragment.class.getName(), "Right", "Left");
            }

            @Override
            public void onMorePressed(User item) {

            }
        }, false);
    }

    /**
     * Builds a new spinner from the bundled gif, plays it at 7 times speed and tints it. Any
     * exception, such as a missing asset, is printed and the image view is not updated.
     */
    private void createLoadingAnimation() {
        try {
            if (animationDrawable != null) {
                animationDrawable.stop();
                // Stops and recycles the previous gif, freeing its native frame buffer before a
                // new one is decoded.
                animationDrawable.recycle();
            }

            animationDrawable = new GifDrawable(getContext().getAssets(), "new_spinner_animation.gif");
            animationDrawable.setSpeed(7.0f);
            animationDrawable.start();

            // SRC_ATOP paints the global color only where the gif has pixels, so transparent areas
            // stay transparent.
            animationDrawable.setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            animationIv.setImageDrawable(animationDrawable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onColorChanged(ColorChangedEvent event) {
        // Rebuilds the spinner so its tint follows the new global color.
        createLoadingAnimation();
    }

    @Override
    public void setFragment() {

        Log.i(TAG, "setFragment");

        if (getView() == null) return;

        // Lets onAdapterAboutToEmpty trigger one more background load on this visit.
        alreadyTriedOnceToLoadMoreUsers = 0;

        setProgressVisible(true);
        enableSwipeAgainButton(true);
        hideKeyboard();

        communityLabelTv.setText(App.data.getTranslation().swipeScreenNavbarLeftHeader);
        filterBtn.setText(App.data.getTranslation().swipeScreenSwitchButton);

        updateWholeView();
        loadMoreCardsInBackground();

        if (userToDeeplinkId > 0) {
            MenuFragment.setCurrentPage(1);
            getMainFragmentActivity().showChatDialog(userToDeeplinkId, true);
            userToDeeplinkId = -1;
        }

        // Both keys default to true when absent, so a fresh install shows the confirm dialog on
        // the first left and the first right swipe.
        firstLeft = App.getInstance().getSharedPrefs().getBoolean("FIRST_SWIPE_LEFT", true);
        firstRight = App.getInstance().getSharedPrefs().getBoolean("FIRST_SWIPE_RIGHT", true);

        // doGdprCheck marks the check done before its request, so later setFragment calls skip it
        // even if that request fails.
        if (!App.data.isGdprCheckDone()) {
            doGdprCheck();
        }
    }

    @Subscribe
    public void onCommunitiesLoaded(CommunitiesLoadedEvent event) {
        noMoreJoinCommunitiesBtn.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onMeetingCreated(MeetingChangedOrCreatedEvent event) {
        // Removes only the first card whose id matches the meeting recipient, then copies the
        // stack into the stored matches and saves it.
        if (users == null) return;
        for (Iterator<User> iterator = users.iterator(); iterator.hasNext(); ) {
            User user = iterator.next();
            if (event.getRecepientId() == user.getId()) {
                iterator.remove();
                break;
            }
        }
        //Store in prefs, this is a way to read it always up to date from other classes
        App.getInstance().data.getUserMatches().clear();
        App.getInstance().data.getUserMatches().addAll(users);
        App.getInstance().saveDataAsync();

        // Detaching all views and setting the adapter again forces the container to rebuild its
        // cards. The adapter is not handed the list again here, so the removal shows only when the
        // adapter already holds users.
        flingContainer.removeAllViewsInLayout();
        flingContainer.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void doGdprCheck() {
        App.data.setGdprCheckDone(true);
        // The activity is captured when the request is made, and the callback uses that context to
        // open onboarding.
        final Context context = getActivity();

        RetrofitApi.getInstance().getApiInterface().getConsentInfo().enqueue(new Callback<BaseModel<GdprConsentInfo>>() {
            @Override
            public void onResponse(Call<BaseModel<GdprConsentInfo>> call, Response<BaseModel<GdprConsentInfo>> response) {
                // Onboarding opens only for a successful response whose consent info reports that
                // consent has not been seen. A failed request does nothing, and the done flag is
                // not reset.
                if (response.isSuccessful() && !response.body().data.hasSeenConsent() && context != null) {
                    context.startActivity(new Intent(context, OnboardingFlowActivity.class));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<GdprConsentInfo>> call, Throwable t) {

            }
        });
    }

    /**
     * Each receiver is registered for an action string equal to its field name. Senders outside
     * this class trigger a full clear or a light refresh.
     */
    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST;
    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST;

    private void initBroadcasters() {

        // Unregistering the old receivers before creating new ones keeps a single registration per
        // action across repeated calls.
        if (LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
        }
        if (LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST);
        }

        LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stored matches and the stack are emptied first, so clearFilters fetches a
                // fresh stack, then the header is rebuilt.
                App.getInstance().data.getUserMatches().clear();
                // Resets the retry counter and empties the stack and adapter, so the load started
                // by clearFilters is not skipped by its more-than-4-cards early return.
                if (users != null) {
                    alreadyTriedOnceToLoadMoreUsers = 0;
                    users.clear();
                    adapter.setItems(null);
                }
                clearFilters();
                // Runs after the stack is emptied, so the empty-stack branch picks the overlay
                // texts and header visibility.
                setContainetHeaders();
            }
        };

        LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No new fetch is made here. The current stack is redrawn, the headers are
                // refreshed, and one more about-to-empty load is allowed.
                alreadyTriedOnceToLoadMoreUsers = 0;
                adapter.notifyDataSetChanged();
                setContainetHeaders();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST,
                new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST")
        );

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST,
                new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST")
        );
    }

    private void initTutorial() {

        // The request runs on a new thread and results are delivered on the main thread, so the
        // view and fragment work in onNext is done there.
        RetrofitApi.getInstance().getApiInterface().getTutorialCards()
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<TutorialCards>>() {
                    @Override
                    public void onCompleted() {
                        // RxJava calls only one of onCompleted and onError, so a card load is
                        // started at most once after the tutorial request ends, and only for a
                        // signed-in user whose current container id is not 0.
                        if (App.getInstance().getSignedInUser() != null && App.getInstance().getSignedInUser().getCurrentContainerId() != 0) {
                            loadMoreCardsInBackground();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        if (App.getInstance().getSignedInUser() == null) return;
                        if (App.getInstance().getSignedInUser().getCurrentContainerId() != 0) {
                            loadMoreCardsInBackground();
                        }
                    }

                    @Override
                    public void onNext(BaseArrayModel<TutorialCards> tutorialCardsBaseArrayModel) {
                        // Only a response with at least one tutorial card is kept and shown.
                        if ((tutorialCardsBaseArrayModel != null) & (tutorialCardsBaseArrayModel.data != null) && (tutorialCardsBaseArrayModel.data.size() != 0)) {
                            SwipeFragment.this.tutorial = tutorialCardsBaseArrayModel;

                            // The response can arrive after the view is gone, so the tutorial
                            // container is looked up before the child transaction.
                            if (getView() != null && getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl) != null) {
                                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                // replace rather than add, so repeated responses do not stack
                                // several tutorial fragments in the container.
                                transaction.replace(R.id.fragment_menu_swipe_tutorial_fl, new TutorialFragment());
                                transaction.commit();
                            }
                        }
                    }
                });
    }

    public void removeTutorial() {
        // Only hides the tutorial container; the TutorialFragment inside it stays attached.
        if (getView() != null && (getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl) != null)) {
            getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl).setVisibility(View.GONE);
        }
    }

    /**
     * Clears all filters and loads next more cards
     */
    private void clearFilters() {
        Toast.makeText(getActivity(), "Filters cleared", Toast.LENGTH_SHORT).show();
        Log.i(TAG, "clearFilters");
        // clearFilters does not empty the stack itself. With, for example, 6 cards left, as after
        // a long press on the filter button, loadMoreCardsInBackground takes its early return and
        // makes no request.
        updateWholeView();
        cardStackChanged = true;
        communityFilterChanged = true;
        loadMoreCardsInBackground();
        Log.e(TAG, "clearFilters");
    }

    /**
     * Public flags, starting true, raised whenever the card stack or the community filter changes.
     */
    public boolean cardStackChanged = true;
    public boolean communityFilterChanged = true;

    private void showCommunityFilterDialog() {
        // A new dialog is built each time. Clearing in it calls back onCommunityFilterCleared, and
        // changing the filter raises both flags and starts a load.
        mSwipeMatchDialogFragment = new CommunityFilterDialogFragment();
        mSwipeMatchDialogFragment.setCommunityFilterClearListener(this);
        mSwipeMatchDialogFragment.setCommunityFilterChanged(new CommunityJoinedAdapter.CommunityFilterChangedListener() {
            @Override
            public void onCommunityFilterChanged() {
                cardStackChanged = true;
                communityFilterChanged = true;
                loadMoreCardsInBackground();
            }
        });
        getMainFragmentActivity().addFragment(mSwipeMatchDialogFragment, null, TAG, "Bottom", "Bottom");
    }

    @Override
    public void onCommunityFilterCleared() {
        // Empties the stack before clearFilters so its load actually fetches a new set of cards
        // instead of returning early.
        users.clear();
        adapter.setItems(null);
        clearFilters();
    }

    @Override
    public void onCommunityListDismissed() {
        // Only redraws headers and texts. No cards are fetched when the community list closes.
        updateWholeView();
    }

    /**
     * The dialog gets the matched user and the container id, and reports Cancel, Message and
     * Meeting back to the onMatchDialog methods.
     */
    private void showMatchDialog(User user, long container) {
        SwipeMatchDialogFragment mMatchDialog = new SwipeMatchDialogFragment();
        mMatchDialog.setMatchDialogListener(this);
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_USER", user);
        args.putLong("BUNDLE_COMMUNITY", container);
        mMatchDialog.setArguments(args);
        mMatchDialog.show(getActivity().getSupportFragmentManager(), SwipeMatchDialogFragment.class.getName());
    }

    /**
     * Returns -1 until a container header has been set.
     */
    public static int getCurrentSwipingId() {
        return currentlySwiping;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_menu_swipe;
    }

    @Override
    protected String getToolbarTitle() {
        return super.getToolbarTitle();
    }

    @Override
    protected void bindView(View view) {

        noMoreJoinCommunitiesBtn = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_communities_btn);
        mSwipeAgainButton = view.findViewById(R.id.fragment_menu_swipe_again_overlay_communities_btn);
        filterBtn = view.findViewById(R.id.swipe_filter_btn);
        mMainLinearLayout = view.findViewById(R.id.fragment_menu_main_ll);
        swipeCommunityLl = view.findViewById(R.id.swipe_community_ll);

        overlayTitleTextTv = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_title_tv);
        overlaySubtitleTextTv = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_subtitle_tv);

        mFetchingCardsTv = view.findViewById(R.id.loading_cards_tv);
        mSponsoredByTv = view.findViewById(R.id.loading_cards_sponsored_by_tv);

        communityLabelTv = view.findViewById(R.id.swipe_community_label_tv);
        communityNameTv = view.findViewById(R.id.swipe_community_name_tv);

        animationIv = view.findViewById(R.id.spinner_animation_view);
        mSponsorImageIv = view.findViewById(R.id.sponsor_image_iv);
        communityIv = view.findViewById(R.id.swipe_community_iv);

        mAnimationLayout = view.findViewById(R.id.animation_layout);
        fragmentMenuSwipeNoMoreOverlayFl = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_fl);
        mTutorialFl = view.findViewById(R.id.fragment_menu_swipe_tutorial_fl);

        communityHeader = view.findViewById(R.id.swipe_community_header_ll);

        flingContainer = view.findViewById(R.id.fragment_menu_swipe_fling_sf);

        // Tapping the community row or the header opens the community profile, fetching the
        // container first when none is cached.
        swipeCommunityLl.setOnClickListener(view1 -> onViewClicked(view1));
        communityHeader.setOnClickListener(view1 -> onViewClicked(view1));
        noMoreJoinCommunitiesBtn.setOnClickListener(view1 -> onViewClicked(view1));
        mSwipeAgainButton.setOnClickListener(view1 -> onViewClicked(view1));
        filterBtn.setOnClickListener(view1 -> onViewClicked(view1));
    }

    /**
     * Shows the header and container name, sets the name, icon and currentlySwiping from the
     * cached container, then chooses overlay texts for an empty stack. With cards in the stack
     * neither branch below runs, so the texts from updateEmptyText stay.
     */
    public void setContainetHeaders() {
        if (getView() == null) {
            Log.e(TAG, "getView() is null in setContainetHeaders");
            return;
        }

        communityHeader.setVisibility(View.VISIBLE);
        communityNameTv.setVisibility(View.VISIBLE);

        Container cont = App.getInstance().data.getContainer();
        if (cont != null) {
            communityNameTv.setText(cont.getName());
            // currentlySwiping is updated only here.
            currentlySwiping = cont.getId();

            //Community icon
            UIUtils.loadCommunityIcon(communityIv, cont, R.drawable.shape_circle_white);
        }

        // An empty stack with a container id other than 0 keeps the header and uses the overlay
        // texts as they are. An empty stack otherwise hides the header and fills [app_name] with
        // APP_NAME, or with the container name when APP_NAME is null and a container is cached.
        if (users.size() == 0 && (App.getInstance().data.getContainer() != null && App.getInstance().data.getContainer().getId() != 0)) {
            communityHeader.setVisibility(View.VISIBLE);

            overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
            overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody);
        } else if (users.size() == 0) {
            communityHeader.setVisibility(View.GONE);

            if (Properties.getInstance().APP_NAME != null) {
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle.replace("[app_name]", Properties.getInstance().APP_NAME));
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody.replace("[app_name]", Properties.getInstance().APP_NAME));
            } else if (App.data.getContainer() != null) {
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle.replace("[app_name]", App.data.getContainer().getName()));
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody.replace("[app_name]", App.data.getContainer().getName()));
            }
        }
    }

    /**
     * Shows the header only when the stack has cards, then sets the overlay texts. When a
     * container with a non-zero id is cached, setContainetHeaders shows the header again, so with
     * container id 5 and an empty stack the header ends up visible.
     */
    private void updateWholeView() {

        Log.i(TAG, "updateWholeView");

        if (getView() == null) return;

        if (users.size() > 0) {
            communityHeader.setVisibility(View.VISIBLE);
        } else {
            communityHeader.setVisibility(View.GONE);
        }

        updateEmptyText();

        if ((App.getInstance().data.getContainer() != null) && (App.getInstance().data.getContainer().getId() != 0)) {
            setContainetHeaders();
        } else {

            if (App.getInstance().getSignedInUser() != null) {
                // Without a usable cached container, the joined container for the signed-in user's
                // current container id is fetched, cached, saved and then used to rebuild the
                // headers. Nothing happens when no user is signed in.
                RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.getInstance().getSignedInUser().getCurrentContainerId()).enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            return;
                        } else {
                            //Store the fetched container and refresh the name
                            App.getInstance().data.setContainer(response.body().data);
                            App.getInstance().saveDataAsync();

                            // The name field can be null if the view was never bound;
                            // setContainetHeaders below checks getView on its own.
                            if (communityNameTv != null) {
                                communityNameTv.setText(App.data.getContainer().getName());
                            }

                            setContainetHeaders();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                    }
                });
            }


        }
    }

    /**
     * Loaded from preferences in setFragment. While true, the next swipe in that direction shows a
     * confirm dialog and is not acted on.
     */
    boolean firstLeft = true;
    boolean firstRight = true;

    private void setProgressVisible(boolean visible) {

        Log.i("testingProgress", "setProgressVisible = " + visible);

        if (getView() == null)
            return;

        // While loading, the main layout is GONE and the card container is INVISIBLE, which keeps
        // its laid-out size. Hiding the spinner shows both again and rewinds the gif with reset.
        if (visible) {
            if (!animationDrawable.isRunning())
                animationDrawable.start();
            mAnimationLayout.setVisibility(View.VISIBLE);
            mMainLinearLayout.setVisibility(View.GONE);
            flingContainer.setVisibility(View.INVISIBLE);
        } else {
            mAnimationLayout.setVisibility(View.GONE);
            mMainLinearLayout.setVisibility(View.VISIBLE);
            flingContainer.setVisibility(View.VISIBLE);
            animationDrawable.reset();
        }
    }

    /**
     * Opens the community profile for the given container, added through the activity with right
     * and bottom animations.
     */
    private void showCommunityProfile(Container container) {
        Bundle args = new Bundle();
        args.putSerializable("container", container);
        CommunityProfileDialogFragment mDialogFragment = new CommunityProfileDialogFragment();
        getMainFragmentActivity().addFragment(mDialogFragment, args, TAG, "Right", "Bottom");
    }

    private void enableSwipeAgainButton(boolean enable) {

        if (getView() == null)
            return;

        if (enable) {
            // Enabling and disabling also swap the label between the swipe-again text and its
            // disabled text.
            mSwipeAgainButton.setText(App.data.getTranslation().communtityNoCardsSwipeAgain);
            mSwipeAgainButton.setEnabled(true);
        } else {
            mSwipeAgainButton.setText(App.data.getTranslation().communityNoCardsSwipeAgainDisabled);
            mSwipeAgainButton.setEnabled(false);
        }
    }

    //region======================================  DIALOGS ============================================

    private void showFirstSwipeLeftDialog(final User user) {

        // The confirm dialog cannot be dismissed by tapping outside. In the body, %@ is replaced
        // by the user's name, or by an empty string when the user or name is null.
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setStrings(App.data.getTranslation().communitiesLaterTitle,
                App.data.getTranslation().communitiesLaterSubTitle.replace("%@", user != null && user.getName() != null ? user.getName() : ""),
                App.data.getTranslation().utilCancel, App.data.getTranslation().communitiesLaterAlert);

        OldAlertDialog mDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener() {

            @Override
            public void onLeftClicked() {

            }

            @Override
            public void onRightClicked() {

                if ((flingContainer != null) && (flingContainer.getTopCardListener() != null)) {
                    // The card was not removed from users on the first exit, so it can be swiped
                    // again. This fling comes back through onLeftCardExit, and since firstLeft is
                    // now false, that second exit removes the card and posts the answer.
                    flingContainer.getTopCardListener().selectLeft();
                }
            }
        });
        mDialog.applyOldAlertDialogOptions();
        mDialog.show();
    }

    private void showFirstSwipeRightDialog(final User user) {

        // Same setup as the left dialog, with the interested texts. Confirming flings the card
        // right, and the second exit is then handled normally.
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setStrings(App.data.getTranslation().communitiesInterestedTitle,
                App.data.getTranslation().communitiesInterestedSubTitle.replace("%@", user != null && user.getName() != null ? user.getName() : ""),
                App.data.getTranslation().utilCancel, App.data.getTranslation().communitiesInterestedAlertMessage);

        OldAlertDialog mDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener() {

            @Override
            public void onLeftClicked() {

            }

            @Override
            public void onRightClicked() {

                if ((flingContainer != null) && (flingContainer.getTopCardListener() != null)) {
                    // Guarded because the top card listener is null when no card is showing.
                    flingContainer.getTopCardListener().selectRight();
                }
            }
        });
        mDialog.applyOldAlertDialogOptions();
        mDialog.show();
    }

    @Override
    public void onMatchDialogCancel(User matchedUser) {
        //Nothing
    }

    @Override
    public void onMatchDialogMessage(User matchedUser) {
        // Opens the chat with the matched user through the activity.
        getMainFragmentActivity().showChatDialog(matchedUser.getId(), false);
    }

    @Override
    public void onMatchDialogRequestMeeting(User matchedUser) {
        // The meeting screen opens only after the meeting limit check passes. Hitting the limit is
        // an empty callback here.
        MeetingUtil.getInstance().checkMeetingLimit(getActivity(), matchedUser.getId(), null, new MeetingUtil.OnMeetingLimit() {
            @Override
            public void onMeetingLimitHit() {
            }

            @Override
            public void onMeetingLimitNotHit() {
                User user = matchedUser;

                if (user == null) {
                    return;
                }

                CreateMeetingFragment fragment = new CreateMeetingFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                bundle.putBoolean("reschedule", false);
                // The same bundle is set as the fragment's arguments and also handed to
                // addFragment.
                fragment.setArguments(bundle);
                getMainFragmentActivity().addFragment(fragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
            }
        });
    }

    //endregion

    //region ========================  CLICK LISTENERS  ===============================

    @Override
    public void onItemClicked(int i, Object o) {
        // The tapped item is cast to User, so the adapter's items must be users.
        MainFragmentActivity.showProfileDialog(((User) o).getId());
    }

    @Override
    public void onAnswer(boolean answer) {
        // An answer from the detailed profile flings the top card, which then goes through
        // onRightCardExit or onLeftCardExit like a hand swipe.
        if (flingContainer != null && flingContainer.getTopCardListener() != null) {
            if (answer) {
                flingContainer.getTopCardListener().selectRight();
            } else {
                flingContainer.getTopCardListener().selectLeft();
            }
        }
    }

    @Subscribe
    public void onRecommendationRemoved(RecommendationRemovedEvent event) {
        if (adapter != null) {
            // Called after a successful postAnswer. It removes the answered user and rebuilds the
            // card views from users.
            users.remove(event.getRemovedThing());
            flingContainer.removeAllViewsInLayout();
            adapter.setItems(users);
        }
    }
    //endregion

    //region =========================  FLING LISTENERS  ===========================

    @Override
    public void onLeftCardExit(Object o) {
        User user = (User) o;
        Log.d(TAG, "onLeftCardExit");

        // A hand swipe always passes true, so the answer can be posted.
        onLeftCardExitAnswered(user, true);

    }

    private void onLeftCardExitAnswered(User user, boolean answer) {
        //No connection dialog
        if (!NetworkUtils.isOnline(getContext())) {
            EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
            adapter.notifyDataSetChanged();
            return;
        }

        if (App.getInstance().getSignedInUser() == null || user == null)
            return;

        // With answer false, the top card is flung left.
        if (!answer) {
            if ((flingContainer != null) && (flingContainer.getTopCardListener() != null)) {
                flingContainer.getTopCardListener().selectLeft();
            }
        }

        if (firstLeft) {
            Log.w(TAG, "First");
            firstLeft = false;
            // commit writes the flag to disk at once, so the dialog is not shown again after a
            // restart.
            SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
            editor.putBoolean("FIRST_SWIPE_LEFT", false);
            editor.commit();

            showFirstSwipeLeftDialog(user);
        } else {

            //First move this card out from the stack
            users.remove(user);
            // The card leaves the stack and the saved matches before the answer is sent, so it is
            // gone locally even if the request later fails.
            adapter.setItems(users);

            //Store in prefs, this is a way to read it always up to date from other classes
            App.getInstance().data.getUserMatches().clear();
            App.getInstance().data.getUserMatches().addAll(users);
            App.getInstance().saveDataAsync();

            //If we disabled swipes, do nothing further. Exit here
            if (!Properties.getInstance().SWIPES_ENABLED || !answer)
                return;

            //All good, post the answer
            postAnswer(user, App.getInstance().getSignedInUser().getCurrentContainerId(), 0);
        }
    }

    @Override
    public void onRightCardExit(Object o) {
        User user = (User) o;
        Log.d(TAG, "onRightCardExit");

        onRightCardExitAnswered(user, true);

    }

    /**
     * Same flow as the left handler, but without the signed-in user and null user checks. A right
     * swipe on a user who already answered yes opens the match dialog, and in that branch
     * postAnswer is not called here.
     */
    public void onRightCardExitAnswered(User user, boolean answer) {

        //No connection dialog
        if (!NetworkUtils.isOnline(getContext())) {
            EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
            adapter.notifyDataSetChanged();
            return;
        }


        if (firstRight) {
            Log.w(TAG, "First");
            firstRight = false;
            SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
            editor.putBoolean("FIRST_SWIPE_RIGHT", false);
            editor.commit();

            showFirstSwipeRightDialog(user);
        } else {

            //First move this card out from the stack
            users.remove(user);
            adapter.setItems(users);

            //Store in prefs, this is a way to read it always up to date from other classes
            App.getInstance().data.getUserMatches().clear();
            App.getInstance().data.getUserMatches().addAll(users);
            App.getInstance().saveDataAsync();

            //if we disabled swipes, do nothing further. Exit here
            if (!Properties.getInstance().SWIPES_ENABLED || !answer)
                return;

            //All good
            if (user.getDidAnswerYes() == 1) {
                //A match, show the match dialog
                showMatchDialog(user, App.getInstance().getSignedInUser().getCurrentContainerId());
            } else {
                //Just post the answer
                postAnswer(user, App.getInstance().getSignedInUser().getCurrentContainerId(), 1);
            }
        }

    }

    private int loadUsersButGotEmptyCount = 0;
    /**
     * Allows one background load per about-to-empty episode. It is reset after each response or
     * failure, in setFragment and by both broadcasts. For example, if the callback fires twice
     * while 3 cards remain, only the first starts a load.
     */
    private int alreadyTriedOnceToLoadMoreUsers = 0;

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {
        Log.e(TAG, "!!!!onAdapterAboutToEmpty() - alreadyTriedOnceToLoadMoreUsers = " + alreadyTriedOnceToLoadMoreUsers);
        if (alreadyTriedOnceToLoadMoreUsers < 1) {
            Log.e(TAG, "onAdapterAboutToEmpty - users.size():" + users.size());
            // A load is started only with 1 to 3 cards left. With 0 cards the empty overlay is
            // reached through removeFirstObjectInAdapter and updateWholeView, and with 4 or more
            // nothing happens.
            if (users.size() < 4 & users.size() > 0) {
                alreadyTriedOnceToLoadMoreUsers++;
                loadMoreCardsInBackground();
            }
        }
    }

    @Override
    public void onScroll(float scrollXProgress) {
        try {
            if (getView() != null) {
                View view = flingContainer.getSelectedView();
                // Negative progress means a drag to the left. At -0.5 the later overlay gets alpha
                // 0.5 and the interested overlay 0; at 0.3 the interested overlay gets 0.3.
                view.findViewById(R.id.layout_card_skills_overlay_later_fl).setAlpha(scrollXProgress < 0 ? -scrollXProgress : 0);
                view.findViewById(R.id.layout_card_skills_overlay_interested_fl).setAlpha(scrollXProgress > 0 ? scrollXProgress : 0);
                Log.e("FLING", "ALPHA = " + view.findViewById(R.id.layout_card_skills_overlay_interested_fl).getAlpha());
            }
        } catch (Exception e) {
            // Any exception here is printed and that frame's overlay update is skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void removeFirstObjectInAdapter() {
        Log.i(TAG, "OnFlingListener.removeFirstObjectInAdapter");

        // The Handler is bound to the calling thread's looper, and the check runs 200 ms later. An
        // empty adapter switches to the empty overlay texts; otherwise the remaining cards are
        // redrawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    updateWholeView();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 200);
    }

    //endregion


    //region =========================  OTHER  =========================

    private void loadMoreCardsInBackground() {
        Log.e("DEBUG_MULTIPLE_CALLS", "Http:--> loadMoreCardsInBackground()");

        // With no stored user, the screen logs out instead of loading.
        if (!App.getInstance().hasUser()) {
            getMainFragmentActivity().logout();
            return;
        }

        // With more than 4 cards already stacked, no request is made. The spinner is hidden and
        // the current stack is redrawn.
        if (users.size() > 4) {
            handleDelayedProgress();
            adapter.notifyDataSetChanged();
            updateWholeView();
            return;
        }

        Log.e("DEBUG_MULTIPLE_CALLS", "Http:--> loadMoreCardsInBackground() DOING THE CALL");

        RetrofitApi.getInstance().getApiInterface().getMatches2(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseThingCardModel>() {
            @Override
            public void onResponse(Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {

                // The spinner is hidden on every response and failure, before the result is
                // checked.
                handleDelayedProgress();

                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    // HTTP 412 logs the user out. Every unsuccessful response resets the retry
                    // counter.
                    if (response.code() == 412) {
                        getMainFragmentActivity().logout();
                    }
                    alreadyTriedOnceToLoadMoreUsers = 0;
                    return;
                } else {
                    // If the stack grew past 4 while the request was running, the response is
                    // dropped; this return also skips the counter reset at the end.
                    if (users.size() > 4) return;

                    // An empty stack counts as changed even when the response is empty, so the
                    // stored matches are still rewritten and the view refreshed.
                    boolean hasMoreThem = users.isEmpty();

                    if (users.isEmpty()) {
                        users.addAll(response.body().data);
                        // If the response was also empty, the adapter gets null instead of an
                        // empty list.
                        adapter.setItems(users.isEmpty() ? null : users);
                    } else {
                        // New users are appended only when their id is not already in the stack.
                        // For example, with stack ids 7 and 9 and response ids 9 and 12, only 12
                        // is added.
                        for (User newUser : response.body().data) {
                            //Only add users that are not in the stack yet
                            boolean alreadyInStack = false;
                            for (User oldUser : users) {
                                if (newUser.getId().equals(oldUser.getId())) {
                                    alreadyInStack = true;
                                    break;
                                }
                            }
                            if (!alreadyInStack) {
                                hasMoreThem = true;
                                users.add(newUser);
                                adapter.setItems(users);
                            }
                        }
                    }

                    // Saving and refreshing happen only when the stack was empty or at least one
                    // new user was added. A response holding only known ids changes nothing.
                    if (hasMoreThem) {
                        //Save them in prefs, this is a way to read it always up to date from other classes
                        App.getInstance().data.getUserMatches().clear();
                        App.getInstance().data.getUserMatches().addAll(users);
                        App.getInstance().saveDataAsync();

                        adapter.notifyDataSetChanged();
                        updateWholeView();
                    }

                    alreadyTriedOnceToLoadMoreUsers = 0;
                }
            }

            @Override
            public void onFailure(Call<BaseThingCardModel> call, Throwable t) {
                handleDelayedProgress();
                t.printStackTrace();
                alreadyTriedOnceToLoadMoreUsers = 0;
            }
        });
    }

    // Without a sponsor image the progress is hidden right away
    // Since the sponsor image needs to load, depending on the data connection it can take some time till its shown
    // Add a 2 second delay here to make sure the image has loaded
    private void handleDelayedProgress() {

        String bannerImageUrl = null;
        if (App.data != null && App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getSponsorLogoUrl())) {
            bannerImageUrl = App.data.getContainer().getSponsorLogoUrl();
        }

        if (TextUtils.isEmpty(bannerImageUrl)) {
            setProgressVisible(false);
        } else {
            // The 2 second wait runs on the shared scheduled executor, and the result is posted
            // back to the UI thread. If the activity is gone by then, the spinner is left alone.
            ThreadManager.getInstance().getScheduledExecutorService().schedule(() -> {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.i("testingProgress", "setProgressVisible = thread");
                        setProgressVisible(false);
                    });
                }

            }, 2, TimeUnit.SECONDS);
        }
    }

    private void postAnswer(final User user, long groupId, int answerValue) {

        // 1 becomes "yes"; 0 or any other value becomes "no".
        final String value = (answerValue == 1) ? "yes" : "no";

        //Queue the answer while offline
        if (!RetrofitApi.getInstance().checkIfInternet(getActivity())) {
            // Offline, the answer is added to App.data's answer queue and no request is made.
            App.getInstance().data.getAnswerQueued().add(new PostAnswer(groupId, value, user.getId()));
            return;
        }

        // On success, a RecommendationRemovedEvent is posted. A request that fails after being
        // sent is not added to the queue.
        RetrofitApi.getInstance().getApiInterface().postAnswer(groupId, value, user.getId()).enqueue(new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                } else {
                    EventBus.getDefault().post(new RecommendationRemovedEvent(user));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {

            }
        });
    }
    //endregion

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both receivers from the activity's LocalBroadcastManager when the fragment
        // is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
        if (LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST);
        }
    }

    private void onViewClicked(View view) {
        // Both header views open the community profile, using the cached container, or fetching it
        // by the user's current container id and caching it first.
        if (view.getId() == R.id.swipe_community_ll || view.getId() == R.id.swipe_community_header_ll) {
            if (App.data.getContainer() != null) {
                showCommunityProfile(App.data.getContainer());
            } else {
                RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            return;
                        } else {
                            App.getInstance().data.setContainer(response.body().data);
                            App.getInstance().saveDataAsync();
                            showCommunityProfile(App.data.getContainer());

                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {

                    }
                });
            }
        } else {
            switch (view.getId()) {
                case R.id.fragment_menu_swipe_again_overlay_communities_btn:
                    // Without a current container (id 0), the tap is ignored.
                    if (App.data.getUser().getCurrentContainerId() == 0) {
                        return;
                    }
                    setProgressVisible(true);
                    // Asks the server to reset swiped matches for the current container, with the
                    // spinner shown until the reply arrives.
                    RetrofitApi.getInstance().getApiInterface().postResetMatches(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseModel<MessageReturn>>() {
                        @Override
                        public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                            setProgressVisible(false);
                            if (!response.isSuccessful()) {
                                Log.e(TAG, response.message());
                                return;
                            } else {
                                cardStackChanged = true;
                                // The stack is not cleared before this load, so with more than 4
                                // cards still held the load returns early without a request.
                                loadMoreCardsInBackground();
                                enableSwipeAgainButton(true);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                            setProgressVisible(false);
                            Log.e(TAG, String.valueOf(t.getMessage()));
                        }
                    });
                    break;
                case R.id.swipe_filter_btn:
                    showCommunityFilterDialog();
                    break;
            }
        }
    }


    private void updateEmptyText() {
        try {

            // Both buttons are hidden first; only onCommunitiesLoaded shows the communities button
            // again.
            noMoreJoinCommunitiesBtn.setVisibility(View.GONE);
            mSwipeAgainButton.setVisibility(View.GONE);

            // Three cases. With at least one swipe-enabled joined community, <community> in the
            // body becomes the first such name. With an active swipe community that has no users,
            // the plain texts are used. Otherwise [app_name] is filled from APP_NAME.
            if (App.data.getUserCommunities().size() > 0
                    && App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().size() > 0) {
                Log.d(TAG, "updateEmptyText-a");

                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
                overlaySubtitleTextTv
                        .setText((App.data.getTranslation().communitiesNoCardsSingleCommunityBody)
                                .replace("<community>",
                                        App.data.getUserCommunities().getSwipeEnabledCommunitiesNames() == null
                                                || App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().get(0) == null
                                                ? "" : App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().get(0)));

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiyNoCardsSwitch);

            } else if (App.data.getSwipeActiveCommunity() != null && App.data.getSwipeActiveCommunity().getUserCount() <= 0) {
                Log.d(TAG, "updateEmptyText-b");

                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody);

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiyNoCardsSwitch);

            } else {
                Log.d(TAG, "updateEmptyText-c");

                // If APP_NAME is null, replace throws NullPointerException before setText, and the
                // catch prints it, leaving the earlier texts in place.
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle.replace("[app_name]", Properties.getInstance().APP_NAME));
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody.replace("[app_name]", Properties.getInstance().APP_NAME));

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiesNoCommunitiesOverlayButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
