/*
 * Builds the "more" tab: a profile header, a card for the current container, a list of tiles built
 * from the container's extensions, a scan and QR code section, policy and feedback links, and
 * logout and account deletion. initResources seeds the tile list from the container cached in
 * App.data and creates the adapter. getData then fetches the joined container from the server,
 * moves any badge_scan setting out of the tile list into the isShowScan flag, and refills the
 * list. The tile list, isShowScan and the container field are shared state, updated by these
 * steps, by a local broadcast receiver and by EventBus subscribers. initResources must run after
 * bindView, since it reads the stored views, and initData needs the adapter that initResources
 * creates.
 */
package com.zenredor.menu.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BarcodeScanPDF417Activity;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.eventbus.ProfileUpdatedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.eventbus.action.ActionOpenEventProgramEvent;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.profile.AboutFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.networking.QRCodeEndpoint;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.ui.BannerAdView;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.CommunityJoinedAdapter;
import com.zenredor.util.ads.AdsTimer;
import com.zenredor.util.communities.AllCommunitiesFragment;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.Extension;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.UserLogged;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * AllCommunitiesFragment reports through DismissListener when its list closes, and that reloads
 * tutorial cards and the container here. getInstance hands out one shared instance.
 */
public class MoreFragment extends BasePagerFragment implements AllCommunitiesFragment.DismissListener {
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Serves as the log tag and as the tag passed to addFragment for most screens opened from
     * here.
     */
    public static final String TAG = MoreFragment.class.getCanonicalName();

    private TextView fragmentMoreShareappTv;
    private FrameLayout fragmentMoreShareappFl;
    private TextView fragmentMoreAboutUsTv;
    private FrameLayout fragmentMoreAboutUsFl;
    private TextView fragmentMoreTutorialTv;
    private FrameLayout fragmentMoreTutorialFl;
    private TextView fragmentMoreUserFeedbackTv;
    private FrameLayout fragmentMoreUserFeedbackFl;
    private TextView fragmentMoreSignOutTv;
    private FrameLayout fragmentMoreSignOutFl;
    private Button fragmentMoreDeleteButton;
    private TextView fragmentMoreGeneralTv;
    private ImageView fragmentMoreCommunityIv;
    private TextView fagmentMoreCommunityLabelTv;
    private TextView fagmentMoreCommunityNameTv;
    private RecyclerView fragmentMoreCommunityRv;
    private ProgressBar fragmentMoreLoadingPb;
    private TextView fragmentMoreVersionNumberTv;
    private TextView fragmentMoreCommunityHeaderTv;
    private FrameLayout itemMoreCommunityFl;
    private TextView fragmentMoreSwitchTv;
    private TextView fragmentMoreRecommendationsTv;
    private TextView fragmentMoreRecInterstedinyouTv;
    private FrameLayout fragmentMoreRecInterstedinyouFl;
    private TextView fragmentMoreRecInterestedTv;
    private FrameLayout fragmentMoreRecInterestedFl;
    private TextView fragmentMoreRecSkippedTv;
    private FrameLayout fragmentMoreRecSkippedFl;
    /**
     * Holds the receiver now registered with LocalBroadcastManager, or null. initBroadcasters and
     * onDestroyView unregister it through this field, so at most one copy stays registered.
     */
    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST;
    private BannerAdView bannerAd;

    private TextView fragmentMoreScanTv;
    private TextView fragmentMoreScanScanTv;
    private FrameLayout scanABadgeButtonContainer;
    private TextView fragmentMoreScanListTv;
    private FrameLayout yourScanListButtonContainer;
    private TextView fragmentMoreScanScannedlistTv;
    private FrameLayout yourScannedListButtonContainer;

    private TextView yourProfileName;
    private ImageView yourProfileImage;

    private Extension profileExtension;
    private LinearLayout scanSectionContainer;
    private TextView toolbarTitle;
    private TextView switchEventTitle;
    private ImageView switchEventIcon;
    private View switchEventContainer;
    private TextView privacyPolicyText;
    private TextView usagePolicyText;
    private ImageView logoImage;
    private TextView eventProgramText;
    private View eventProgramContainer;
    private TextView pellatroFloorplanText;
    private View pellatroFloorplanContainer;
    private TextView qrCodeButtonText;
    private View qrCodeButtonContainer;
    private View containerSpecificItemsContainer;
    private View interestedItemsContainer;

    /**
     * Backs the tile list. MoreCommunityAdapter is built on it and onItemPressed indexes it by
     * position, so every change is made in place and followed by notifyDataSetChanged.
     */
    private ArrayList<Extension> tileButtons = new ArrayList<>();
    private CommunityFilterDialogFragment mSwipeMatchDialogFragment;
    /**
     * The container shown in the header card. It is taken from App.data in initResources and in
     * the broadcast receiver, and read by initData, setData and the community card click.
     */
    private Container container;
    private MoreCommunityAdapter moreCommunityAdapter;
    /**
     * Holds the object returned by getInstance; it is created on the first call and reused
     * afterwards.
     */
    private static MoreFragment instance = null;

    public static MoreFragment getInstance() {
        if (instance == null) {
            instance = new MoreFragment();
        }
        return instance;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_more;
    }


    /**
     * Reads only view fields stored by bindView, so bindView must have run first. The adapter must
     * exist before initData runs at the end, because initData can call notifyDataSetChanged on it.
     */
    @Override
    public void initResources(View view) {
        fragmentMoreCommunityRv.setHasFixedSize(true);

        // Clearing before adding lets this run again without duplicating tiles. With no cached
        // container or no extensions the list stays empty until getData fills it.
        container = App.data.getContainer();
        tileButtons.clear();
        if (container != null && container.getExtensions() != null) {
            tileButtons.addAll(container.getExtensions());
        }

        // INVISIBLE rather than GONE, so the delete button keeps its space in the layout while
        // hidden under single sign-on.
        if(Properties.getInstance().getIsSSOEnabled()){
            fragmentMoreDeleteButton.setVisibility(View.INVISIBLE);
        }
        else{
            fragmentMoreDeleteButton.setVisibility(View.VISIBLE);
        }

        refreshProfileUI();
        loadLogo();
        // Shows the scan section at once when a scan id is cached for this container; otherwise it
        // only requests one and leaves the section as it is.
        loadScanId();

        // The switch-event row is hidden when the app runs in single-event mode.
        switchEventContainer.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);

        // Builds the adapter over tileButtons. The listener receives the pressed row's position
        // and looks up the same index in tileButtons.
        moreCommunityAdapter = new MoreCommunityAdapter(tileButtons, new MoreCommunityAdapter.OnMoreCommunityAdapterListener() {
            @Override
            public void onItemPressed(int position) {
                Extension extension = tileButtons.get(position);

                // Only "native" and "web" tiles react; a tile of any other type does nothing when
                // pressed.
                switch (extension.getType()) {
                    case "native":
                        // A native tile with list layout opens the member list when its URL is the
                        // marker "load_from_community". Any other URL opens a list screen loaded
                        // from that URL.
                        if(extension.getLayout().equalsIgnoreCase("list")){
                            if(extension.getUrl().equalsIgnoreCase("load_from_community")){
                                Bundle bundle = new Bundle();
                                // The community id comes from the signed-in user's last swiped
                                // community, not from the container shown in the header.
                                bundle.putInt("community_id", App.getInstance().getSignedInUser().getLastCommunitySwipedId());
                                TileButtonMemberListFragment memberListFragment = new TileButtonMemberListFragment();

                                getMainFragmentActivity().addFragment(memberListFragment, bundle, TAG, "Right", "Right");
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", extension.getUrl());
                                TileButtonListViewFragment fragment = new TileButtonListViewFragment();

                                getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("layout", extension.getLayout());
                            bundle.putString("url", extension.getUrl());
                            bundle.putString("name", extension.getName());
                            bundle.putInt("community_id", App.getInstance().getSignedInUser().getLastCommunitySwipedId());
                            ListExpandedFragment fragment = new ListExpandedFragment();
                            getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                        }
                        break;
                    case "web":
                        // The checks run in order: floorplan category first, then email links,
                        // then the webview layout. A tile whose URL passes isEmailLink opens the
                        // mail chooser even when its layout is webview, and a web tile that
                        // matches none of the three does nothing.
                        if (TextUtils.equals(extension.getCategory(), "floorplan")) {
                            Utils.handleLinkClicks(extension.getUrl(), extension.getName(), TAG);
                        } else if (UIUtils.isEmailLink(extension.getUrl())) {
                            openEmailClient(extension.getUrl());
                        } else if(extension.getLayout().equalsIgnoreCase("webview")) {
                            Utils.handleLinkClicks(extension.getUrl(), extension.getName(), TAG);
                        }
                        break;
                }
            }
        });

        // Nested scrolling is turned off so the list does not take part in nested scrolling with
        // an enclosing scroll container.
        fragmentMoreCommunityRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        fragmentMoreCommunityRv.setAdapter(moreCommunityAdapter);
        fragmentMoreCommunityRv.setNestedScrollingEnabled(false);

        // All labels come from the translation object in App.data, so they follow the loaded
        // translation rather than string resources.
        fagmentMoreCommunityLabelTv.setText(App.data.getTranslation().swipeScreenNavbarLeftHeader);

        fragmentMoreAboutUsTv.setText(App.data.getTranslation().settingsAboutUs);
        fragmentMoreUserFeedbackTv.setText(App.data.getTranslation().settingsUserFeedback);
        fragmentMoreShareappTv.setText(App.data.getTranslation().myProfileShareTitle);
        fragmentMoreSignOutTv.setText(App.data.getTranslation().settingsLogout);
        fragmentMoreGeneralTv.setText(App.data.getTranslation().settingsGeneral);
        fragmentMoreCommunityHeaderTv.setText(App.data.getTranslation().settingsCommunity);
        fragmentMoreRecommendationsTv.setText(App.data.getTranslation().homeRecommendationsHeader);
        fragmentMoreRecInterstedinyouTv.setText(App.data.getTranslation().homeInterestedInYou);
        fragmentMoreRecInterestedTv.setText(App.data.getTranslation().homeInterested);
        fragmentMoreRecSkippedTv.setText(App.data.getTranslation().homeSkipped);
        fragmentMoreTutorialTv.setText(App.data.getTranslation().myProfileTutorialTitle);
        fragmentMoreDeleteButton.setText(App.data.getTranslation().editProfileDeleteAccount);
        fragmentMoreSwitchTv.setText(App.data.getTranslation().swipeScreenSwitchButton);
        fragmentMoreScanTv.setText(App.data.getTranslation().scanHeader);
        fragmentMoreScanListTv.setText(App.data.getTranslation().scannedListLabel);
        fragmentMoreScanScannedlistTv.setText(App.data.getTranslation().scannedByListLabel);
        fragmentMoreScanScanTv.setText(App.data.getTranslation().scanActionLabel);
        switchEventTitle.setText(App.data.getTranslation().communitiyNoCardsSwitch);
        privacyPolicyText.setText(App.data.getTranslation().moreTitlePrivacyPolicy);
        usagePolicyText.setText(App.data.getTranslation().moreTitleAcceptableUsePolicy);
        pellatroFloorplanText.setText(App.data.getTranslation().myProfileFloorplan);

        // The version label gets a "Dev" suffix whenever SWIPES_ENABLED is false.
        if (Properties.getInstance().SWIPES_ENABLED) {
            fragmentMoreVersionNumberTv.setText("v" + "1.1.444");
        } else {
            fragmentMoreVersionNumberTv.setText("v" + "1.1.444" + " Dev");
        }

        toolbarTitle.setText(App.data.getTranslation().toolbarMore);
        eventProgramText.setText(App.data.getTranslation().scheduleButtonsEventProgram);

        // Body labels get the regular typeface; the next call gives the headers, the delete button
        // and the profile name the bold one.
        FontContainer.setFont(
            App.latoRegular,
            fragmentMoreScanScanTv,
            fragmentMoreScanScannedlistTv,
            fragmentMoreScanListTv,
            fragmentMoreAboutUsTv,
            fragmentMoreUserFeedbackTv,
            fragmentMoreShareappTv,
            fragmentMoreSignOutTv,
            fragmentMoreTutorialTv,
            fragmentMoreVersionNumberTv,
            fragmentMoreRecInterstedinyouTv,
            fragmentMoreRecInterestedTv,
            fragmentMoreRecSkippedTv,
            switchEventTitle,
            privacyPolicyText,
            usagePolicyText,
            eventProgramText,
            pellatroFloorplanText
        );

        FontContainer.setFont(
            App.latoBold,
            toolbarTitle,
            fragmentMoreScanTv,
            fragmentMoreGeneralTv,
            fragmentMoreCommunityHeaderTv,
            fragmentMoreDeleteButton,
            fragmentMoreRecommendationsTv,
            yourProfileName
        );

        UIUtils.setImageGlobalTint(switchEventIcon);

        // The order matters. initData runs only after the adapter exists, and initBroadcasters
        // replaces any receiver left from an earlier call.
        initData();
        initBroadcasters();
        refreshProfileUI();
        // Each of these reads App.data and Properties directly to decide what is visible.
        setupPellatroFloorplanButton();
        setupBannerAds();
        refreshContainerSpecificItems();
    }

    /**
     * The banner ad and the logo are alternatives. When App.data has a next ad for the more tab,
     * the logo is hidden, that ad is shown and the banner view is handed to AdsTimer. Otherwise
     * the logo shows and the banner is hidden.
     */
    private void setupBannerAds() {
        bannerAd.setLocation(BannerAdView.AD_LOCATION.more_tab);

        if(App.data.getNextContainerAd(BannerAdView.AD_LOCATION.more_tab) != null){
            logoImage.setVisibility(View.GONE);
            bannerAd.showNextAd();
            AdsTimer.setBannerView(BannerAdView.AD_LOCATION.more_tab,bannerAd);
        } else {
            logoImage.setVisibility(View.VISIBLE);
            bannerAd.hide();
        }

    }

    /**
     * Chooses which blocks show from the hosted buyer phase. With no hosted buyer info, both show.
     * In the closed scheduled phase, only the container-specific items show. In the closed phase
     * or the pre phase, only the interested lists show. Any other phase shows both. The
     * closed-scheduled test comes first, so it wins when several flags are set.
     */
    private void refreshContainerSpecificItems(){
        if(App.data.getHostedBuyerInfo() != null){
            if(App.data.getHostedBuyerInfo().isClosedScheduledPhase()){
                containerSpecificItemsContainer.setVisibility(View.VISIBLE);
                interestedItemsContainer.setVisibility(View.GONE);
            } else if((App.data.getHostedBuyerInfo().isClosedPhase() && !App.data.getHostedBuyerInfo().isClosedScheduledPhase()) || App.data.getHostedBuyerInfo().isPrePhase()){
                containerSpecificItemsContainer.setVisibility(View.GONE);
                interestedItemsContainer.setVisibility(View.VISIBLE);
            } else {
                containerSpecificItemsContainer.setVisibility(View.VISIBLE);
                interestedItemsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            containerSpecificItemsContainer.setVisibility(View.VISIBLE);
            interestedItemsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits the link on the literal "?subject=", with the question mark escaped for the regex.
     * For "mailto:X?subject=Hi" the parts are "mailto:X" and "Hi", which gives email "X" and
     * subject "Hi". Without that marker there is one part and the subject stays empty. The subject
     * is passed on as it appears in the link, without decoding.
     */
    private void openEmailClient(String mailTo) {
        String subject = "";
        String email = "";
        String[] data = mailTo.split("\\?subject=");

        try {
            email = data.length > 0 ? data[0] : "";
            subject = data.length > 1 ? data[1] : "";
            email = email.replace("mailto:", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The SENDTO intent with a bare mailto URI acts as the selector, so only apps that handle
        // mailto are offered. The SEND intent carries the address and subject as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.setSelector(emailIntent);

        // The chooser lists the matching apps under a fixed English title.
        startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /**
     * Does nothing before bindView (while the name view is still null) or when no user is cached.
     * An empty picture URL leaves whatever image the view already holds.
     */
    private void refreshProfileUI() {
        if (App.data.getUser() != null && yourProfileName != null) {
            yourProfileName.setText(App.data.getUser().getName());
            if (!TextUtils.isEmpty(App.data.getUser().getPictureUrl())) {
                GlideUtils.loadImage(yourProfileImage, App.data.getUser().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        }
    }

    /**
     * Fetches the signed-in user, stores it in App.data and redraws the header. An unsuccessful
     * response or a failure leaves both unchanged.
     */
    private void getUserInfo() {
        RetrofitApi.getInstance().getApiInterface().getMeCall().enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if (response.isSuccessful() && response.body().data != null) {
                    App.data.setUser(response.body().data);
                    refreshProfileUI();
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {

            }
        });
    }

    /**
     * Picks the image in this order: the container thumbnail, then the banner URL from Properties,
     * then the bundled horizontal logo. For example, a container with no thumbnail plus a
     * configured banner URL shows the banner.
     */
    private void loadLogo() {
        String bannerUrl = App.data.getContainer() == null ? null : App.data.getContainer().getThumbnailUrl();

        if(TextUtils.isEmpty(bannerUrl)) {
            bannerUrl = Properties.getInstance().getBannerUrl();
        }

        if(!TextUtils.isEmpty(bannerUrl)) {
            GlideUtils.loadImage(logoImage, bannerUrl, App.IMAGE_TRANSFORM_TYPE.NONE, false);
        } else {
            GlideUtils.loadImage(logoImage, R.drawable.horizontal_logo, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }

    /**
     * Unregisters the previous receiver first, so a later initResources call never leaves two
     * receivers reacting to one broadcast.
     */
    private void initBroadcasters() {
        if (LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
        }
        LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The field is reloaded from App.data before initData, so the header card shows
                // the container now cached. Tutorial cards and the server copy of the container
                // are then fetched again.
                MoreFragment.this.container = App.data.getContainer();
                getTutorialCards();
                initData();
                getData();
            }

        };
        // Listens for the action string LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST on the local
        // broadcast manager of the hosting activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST, new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
    }

    /**
     * Does a full refresh: tutorial cards from the server, the header from the cached container,
     * then the server copy of the container with its tiles.
     */
    @Override
    public void setFragment() {
        getTutorialCards();
        initData();
        getData();
    }

    /**
     * Unregisters before the view goes away and nulls the field, so the next initBroadcasters
     * finds nothing to unregister.
     */
    @Override
    public void onDestroyView() {
        if (LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
            LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST = null;
        }
        super.onDestroyView();
    }

    /**
     * Page selection only redraws the header and the event program row from cached data; no
     * request is made.
     */
    @Override
    public void onPageSelected() {
        initData();
    }

    /**
     * After the community list closes, tutorial cards and the joined container are fetched again.
     */
    @Override
    public void onCommunityListDismissed() {
        getTutorialCards();
        getData();
    }

    /**
     * Runs the request on a new thread and delivers the result on the main thread, where the
     * tutorial row may be changed. The cards are stored in App.data even when the list is null or
     * empty. The row shows only for a non-empty list, and errors leave it as it is.
     */
    public void getTutorialCards() {
        RetrofitApi.getInstance().getApiInterface().getTutorialCards()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<TutorialCards>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(BaseArrayModel<TutorialCards> tutorialCardsBaseArrayModel) {
                        App.data.setTutorialCards(tutorialCardsBaseArrayModel.data);
                        if (tutorialCardsBaseArrayModel != null && tutorialCardsBaseArrayModel.data != null && tutorialCardsBaseArrayModel.data.size() != 0) {
                            fragmentMoreTutorialFl.setVisibility(View.VISIBLE);
                        } else {
                            fragmentMoreTutorialFl.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Redraws the header card from the container field and updates the event program row; the card
     * is hidden when there is no container.
     */
    public void initData() {
        if (container != null && fragmentMoreCommunityIv != null) {

            // A non-null community icon view serves as the sign that views are bound. Tiles are
            // copied from the container only while tileButtons is empty, so a list already loaded
            // by getData is neither replaced nor duplicated. After clearData, the next call
            // refills it from the cached container.
            if (container.getExtensions() != null && container.getExtensions().size() != 0 && tileButtons.size() == 0) {
                tileButtons.addAll(container.getExtensions());
                moreCommunityAdapter.notifyDataSetChanged();
                fragmentMoreLoadingPb.setVisibility(View.GONE);
            }

            UIUtils.loadCommunityIcon(fragmentMoreCommunityIv, container);
            fagmentMoreCommunityNameTv.setText(container.getName());

            itemMoreCommunityFl.setVisibility(View.VISIBLE);
        } else {
            if (itemMoreCommunityFl != null) {
                itemMoreCommunityFl.setVisibility(View.GONE);
            }
        }

        // Runs whether or not a container exists, so the event program row follows App.data on
        // every call.
        refreshEventProgramContainerButton();
    }

    /**
     * The null check covers onEventProgramLoaded arriving before bindView. The row stays hidden
     * while the event program in App.data is empty.
     */
    private void refreshEventProgramContainerButton() {
        if(eventProgramContainer != null) {
            eventProgramContainer.setVisibility(App.data.isEventProgramEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Unlike initData, this loads the container picture with circle cropping instead of through
     * loadCommunityIcon. It only notifies the adapter without changing the tiles, and does nothing
     * once the fragment has no view.
     */
    public void setData() {
        if (getView() == null) {
            return;
        }
        if (container != null && fragmentMoreCommunityIv != null) {

            GlideUtils.loadImage(fragmentMoreCommunityIv, container.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

            fagmentMoreCommunityNameTv.setText(container.getName());

            itemMoreCommunityFl.setVisibility(View.VISIBLE);

            moreCommunityAdapter.notifyDataSetChanged();
        }
    }

//     OnClickListener methods

    private void onProfileClick(View view) {
        // Opens the user's own profile screen.
        ProfileFragment fragment = new ProfileFragment();
        getMainFragmentActivity().addFragment(fragment, null, TAG, "Right", "Right");
    }

    private void onEventProgramClick(View view) {
        // Switches MenuFragment to page index 2, then posts ActionOpenEventProgramEvent for its
        // subscribers.
        MenuFragment.setCurrentPage(2);
        EventBus.getDefault().post(new ActionOpenEventProgramEvent());
    }

    private void onPellatroFloorplanClick(View view) {
        // Relies on the cached container having a floorplan venue id, which
        // setupPellatroFloorplanButton requires before it shows this button.
        FloorplanActivity.showMapActivityForVenue(getActivity(), App.data.getContainer().getFloorplanVenueId());
    }

    private void setupPellatroFloorplanButton() {
        // The button shows only when floor plans are enabled in Properties and the cached
        // container has a non-empty venue id.
        boolean hasPellatroVenueId = App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId());
        pellatroFloorplanContainer.setVisibility(Properties.getInstance().isFloorPlansEnabled() && hasPellatroVenueId ? View.VISIBLE : View.GONE);
    }


    /**
     * Empties the tiles without notifying the adapter. Because tileButtons is then empty, the next
     * initData copies the cached container's extensions back in.
     */
    public void clearData() {
        if (tileButtons != null) {
            tileButtons.clear();
        }
    }

    public void getData() {
        Log.d(TAG, "Getdata");
        // The spinner is shown only when a view exists; the response callbacks hide it again.
        if (getView() != null) {
            fragmentMoreLoadingPb.setVisibility(View.VISIBLE);
        }

        // With no signed-in user there is no container id to ask for, so nothing is requested.
        if (App.getInstance().getSignedInUser() == null) {
            return;
        }
        // Resetting before the request means the scan section behaves as if the container had no
        // badge_scan setting until a successful response says otherwise.
        isShowScan = false;
        toggleSettingsView();
        setData();
        // Requests the joined container for the signed-in user's current container id.
        RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.getInstance().getSignedInUser().getCurrentContainerId()).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                // The header is redrawn and the spinner hidden before the success check, so both
                // happen on failed responses too.
                if (getView() != null) {
                    setData();
                    fragmentMoreLoadingPb.setVisibility(View.GONE);
                }

                if (!response.isSuccessful()) {
                    Log.e(TAG, "No succesfull: " + response);
                    return;
                }
                // The response's container stays in this local variable; the container field that
                // setData and initData read is not replaced here.
                Container container = response.body().data;
                if (moreCommunityAdapter != null && container != null && container.getExtensions() != null) {
                    tileButtons.clear();

                    // The badge scan setting is shown as the scan section, not as a tile
                    List<Extension> extensionsList = container.getExtensions();
                    // Removes matching entries from the response's list in place, and i-- makes
                    // the loop check the element that slid into the removed slot. With [badge_scan
                    // setting, native tile], index 0 is removed, i drops to -1 and then returns to
                    // 0, so the native tile is checked next.
                    for(int i = 0; i < extensionsList.size(); i++){
                        if(extensionsList.get(i).getType().equalsIgnoreCase("setting") && extensionsList.get(i).getLayout().equalsIgnoreCase("badge_scan")){
                            isShowScan = true;
                            extensionsList.remove(i);
                            i--;
                        }
                    }

                    // Runs after the loop so the scan section uses the final isShowScan value.
                    toggleSettingsView();

                    tileButtons.addAll(extensionsList);

                    moreCommunityAdapter.notifyDataSetChanged();
                }
                // Redraws the header card and the event program row after the tiles have been
                // replaced.
                initData();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                // String.valueOf turns a null message into the text "null", so the log call gets a
                // string.
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (getView() != null) {
                    setData();
                    fragmentMoreLoadingPb.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up the scan id cached for the user's current container id and redraws the scan
     * section. Skipped when there is no view or no cached user.
     */
    private void toggleSettingsView() {
        if (getView() == null) {
            return;
        }
        if (App.data.getUser() != null) {
            String scanId = App.data.getScanId(App.data.getUser().getCurrentContainerId());
            showScanSection(scanId);
        }
    }
    /**
     * Shows all four scan buttons, the QR code button included.
     */
    private void showEntireScanSection()
    {
        scanSectionContainer.setVisibility(View.VISIBLE);

        scanABadgeButtonContainer.setVisibility(View.VISIBLE);
        yourScanListButtonContainer.setVisibility(View.VISIBLE);
        yourScannedListButtonContainer.setVisibility(View.VISIBLE);
        qrCodeButtonContainer.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the three scan buttons without the QR button; showQRCodeButton can reveal it
     * afterwards when an id is known.
     */
    private void showScanSectionNoQRCode()
    {
        scanSectionContainer.setVisibility(View.VISIBLE);

        scanABadgeButtonContainer.setVisibility(View.VISIBLE);
        yourScanListButtonContainer.setVisibility(View.VISIBLE);
        yourScannedListButtonContainer.setVisibility(View.VISIBLE);
        qrCodeButtonContainer.setVisibility(View.GONE);
    }
    /**
     * Shows only the QR code button. Used when a scan id exists but the container has no
     * badge_scan setting.
     */
    private void showQRCodeSectionOnly()
    {
        scanSectionContainer.setVisibility(View.VISIBLE);

        qrCodeButtonContainer.setVisibility(View.VISIBLE);
        scanABadgeButtonContainer.setVisibility(View.GONE);
        yourScanListButtonContainer.setVisibility(View.GONE);
        yourScannedListButtonContainer.setVisibility(View.GONE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Opens CommunityFilterDialogFragment as an added screen. Both of its listeners are empty, so
     * clearing or changing the filter triggers nothing here.
     */
    private void onSwitchClicked(View v) {
        mSwipeMatchDialogFragment = new CommunityFilterDialogFragment();

        mSwipeMatchDialogFragment.setCommunityFilterClearListener(new CommunityFilterDialogFragment.CommunityFilterClearListener() {
            @Override
            public void onCommunityFilterCleared() {
            }
        });

        mSwipeMatchDialogFragment.setCommunityFilterChanged(new CommunityJoinedAdapter.CommunityFilterChangedListener() {
            @Override
            public void onCommunityFilterChanged() {
            }
        });

        getMainFragmentActivity().addFragment(mSwipeMatchDialogFragment, null, TAG, "Right", "Right");
    }

    /**
     * Opens the privacy policy page in a web view screen, titled with the translated label.
     */
    private void onPrivacyPolicyClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://events-app.example/privacy-policy/");
        bundle.putString("title", App.data.getTranslation().moreTitlePrivacyPolicy);

        TileButtonWebViewFragment fragment = new TileButtonWebViewFragment();
        getMainFragmentActivity().addFragment(fragment, bundle, "Privacy Policy", "Right", "Right");
    }

    /**
     * Works like the privacy policy handler, but with the acceptable use page and its label.
     */
    private void onUsagePolicyClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://events-app.example/acceptable-use-policy/");
        bundle.putString("title", App.data.getTranslation().moreTitleAcceptableUsePolicy);

        TileButtonWebViewFragment fragment = new TileButtonWebViewFragment();
        getMainFragmentActivity().addFragment(fragment, bundle, "Privacy Policy", "Right", "Right");
    }


    /**
     * One handler for several rows, dispatched by view id; an id not listed does nothing.
     */
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.item_more_community_fl: {
                Bundle bundle = new Bundle();
                // Passes the container field as a Serializable, so the profile screen gets the
                // same container the card shows.
                bundle.putSerializable("container", MoreFragment.this.container);
                CommunityProfileDialogFragment fragment = new CommunityProfileDialogFragment();
                getMainFragmentActivity().addFragment(fragment, bundle, MoreFragment.TAG, "Right", "Right");
            }
            break;
            case R.id.fragment_more_about_us_fl: {
                AboutFragment fragment = new AboutFragment();
                getMainFragmentActivity().addFragment(fragment, null, AboutFragment.class.getName(), "Bottom", "Bottom");
            }
            break;
            case R.id.fragment_more_sign_out_fl: {
                showLogoutDialog();
            }
            break;
            case R.id.fragment_more_delete_button: {
                // Deletion needs confirmation. The dialog cannot be dismissed by touching outside
                // it; the right button calls inactivateUser and the left one does nothing.
                OldAlertDialogOptions alertDialogOptions = new OldAlertDialogOptions();
                alertDialogOptions.setCancelOnTouchOutside(false);
                alertDialogOptions.setFonts(App.latoBold, App.latoRegular, App.latoBold);
                alertDialogOptions.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
                alertDialogOptions.setStrings(
                    App.data.getTranslation().editProfileDeleteAccount,
                    App.data.getTranslation().editProfileConfirmDeleteAccount,
                    App.data.getTranslation().utilCancel,
                    App.data.getTranslation().utilDelete
                );

                OldAlertDialog alertDialog = new OldAlertDialog(getActivity(), alertDialogOptions, new OldAlertDialog.AlertListener() {
                    @Override
                    public void onRightClicked() {
                        inactivateUser();
                    }

                    @Override
                    public void onLeftClicked() {

                    }
                });
                alertDialog.applyOldAlertDialogOptions();
                alertDialog.show();
            }
            break;
            case R.id.fragment_more_shareapp_fl: {
                // Shares the app link as plain text. The installed apps that handle the share are
                // scanned for a package name starting with a particular social network's app id,
                // and the first match becomes the target.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareBody = "https://events-app.example";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                final PackageManager pm = getActivity().getPackageManager();
                final List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
                boolean foundFb = false;
                for (final ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        shareIntent.setPackage(info.activityInfo.packageName);
                        foundFb = true;
                        break;
                    }
                }

                // When no such app is installed, the share falls back to opening that service's
                // web sharer page, with the link appended as its u parameter.
                if (!foundFb) {
                    String facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + shareBody;
                    shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                }

                startActivity(shareIntent);
            }
            break;
            case R.id.fragment_more_user_feedback_fl: {
                openFeedback();
            }
            break;
            case R.id.fragment_more_tutorial_fl: {
                startActivity(new Intent(getActivity(), TutorialActivity.class));
            }
            break;
        }
    }

    /**
     * Opens the feedback form in a web view screen titled with the translated feedback subject.
     */
    private void openFeedback() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://feedback-form.example/to/FORM_ID");
        bundle.putString("title", App.data.getTranslation().feedbackEmailSubject);

        TileButtonWebViewFragment fragment = new TileButtonWebViewFragment();
        getMainFragmentActivity().addFragment(fragment, bundle, "Web Feedback", "Right", "Right");
    }

    /**
     * Shows a confirmation without a title; the right button logs out through the activity and the
     * left one does nothing.
     */
    private void showLogoutDialog() {
        OldAlertDialogOptions alertDialogOptions = new OldAlertDialogOptions();
        alertDialogOptions.setCancelOnTouchOutside(false);
        alertDialogOptions.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        alertDialogOptions.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        alertDialogOptions.setStrings(null, App.data.getTranslation().myProfileLogoutAlert, App.data.getTranslation().utilCancel, App.data.getTranslation().myProfileLogout);

        OldAlertDialog alertDialog = new OldAlertDialog(getActivity(), alertDialogOptions, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                getMainFragmentActivity().logout();
            }

            @Override
            public void onLeftClicked() {

            }
        });
        alertDialog.applyOldAlertDialogOptions();
        alertDialog.show();
    }

    /**
     * Asks the server to delete the account. On success a toast confirms it and the user is logged
     * out; on failure the error goes to showAndLogError. The getActivity checks stop the work when
     * the response arrives after the fragment has left its activity.
     */
    private void inactivateUser() {
        RetrofitApi.getInstance().getApiInterface().postDeleteuser().enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    getActivity();
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), App.data.getTranslation().editProfileDeleteCompleted, Toast.LENGTH_LONG).show();
                getMainFragmentActivity().logout();
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                showAndLogError(t);
            }
        });
    }

    /**
     * Each recommendation row opens ListProfileFragment with its own BUNDLE_INTERESTED_TYPE value:
     * interested_in_you, interested or skipped. Other ids do nothing.
     */
    private void onListClicked(View view) {
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.fragment_more_rec_interstedinyou_fl: {
                bundle.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, TAG, "Right", "Right");
            }
            break;
            case R.id.fragment_more_rec_interested_fl:
                bundle.putString("BUNDLE_INTERESTED_TYPE", "interested");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, TAG, "Right", "Right");
                break;
            case R.id.fragment_more_rec_skipped_fl: {
                bundle.putString("BUNDLE_INTERESTED_TYPE", "skipped");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, TAG, "Right", "Right");
            }
            break;
        }

    }

    /**
     * The hosting activity runs the barcode scanner.
     */
    private void onScanViewPressed(View view) {
        getMainFragmentActivity().showBarcodeScanner();
    }

    private void startPDF417Scan() {
        Bundle bundle = new Bundle();
        startActivity(new Intent(getContext(), BarcodeScanPDF417Activity.class).putExtras(bundle));
    }

    /**
     * The scan list buttons reuse ListProfileFragment: this one passes type "scanned", and
     * onScannedByListClicked passes "scanned_you".
     */
    private void onScanListClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_INTERESTED_TYPE", "scanned");
        getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, TAG, "Right", "Right");
    }
    private void onScannedByListClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_INTERESTED_TYPE", "scanned_you");
        getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, TAG, "Right", "Right");
    }

    /**
     * Redraws the header whenever a ProfileUpdatedEvent is posted.
     */
    @Subscribe
    public void onProfileUpdated(ProfileUpdatedEvent event) {
        refreshProfileUI();
    }

    /**
     * Shows or hides the event program row once an EventProgramLoadedEvent is posted.
     */
    @Subscribe
    public void onEventProgramLoaded(EventProgramLoadedEvent event) {
        refreshEventProgramContainerButton();
    }

    /**
     * Keyed by the cached container's id; with no cached container nothing happens. A cached id
     * redraws the scan section at once. Otherwise QRCodeEndpoint is asked for one and the section
     * stays as it is.
     */
    private void loadScanId() {
        if (App.data.getContainer() == null) {
            return;
        }

        if (App.data.getScanId(App.data.getContainer().getId()) != null) {
            showScanSection(App.data.getScanId(App.data.getContainer().getId()));
        } else {
            QRCodeEndpoint.getInstance().getQRCodeScanId(App.data.getContainer().getId());
        }
    }

    /**
     * Covers four cases. Badge scan enabled with an id: the scan buttons plus the QR button. Badge
     * scan enabled without an id: the scan buttons only. Badge scan disabled with an id: the QR
     * button only. Neither: the whole section is hidden.
     */
    private void showScanSection(String scanId) {
        if(isShowScan){
            showScanSectionNoQRCode();
            if (scanId != null) {
                showQRCodeButton(scanId);
            }
        } else {
            if (scanId != null) {
                showQRCodeSectionOnly();
                showQRCodeButton(scanId);
            } else {
                // Do not show anything
                scanSectionContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The scan id is kept as the button's tag, where showQRCode reads it back. The label replaces
     * "[event_name]" in the translation with the cached container's name, so "Show [event_name]
     * code" with name "Expo" becomes "Show Expo code".
     */
    private void showQRCodeButton(String scanId) {
        qrCodeButtonContainer.setTag(scanId);
        qrCodeButtonText.setText(
            App.data.getTranslation().profileQRCodeText.replace(
                "[event_name]",
                App.data.getContainer().getName()
            )
        );
        qrCodeButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the tagged scan id to the main activity's QR code screen.
     */
    private void showQRCode() {
        MainFragmentActivity.getInstance().showQRCodeScreen((String) qrCodeButtonContainer.getTag());
    }

    /**
     * Ignores ids for any container other than the cached one. A matching id is saved under that
     * container id before the section is redrawn, so loadScanId finds it in the cache later.
     */
    @Subscribe
    public void onQRCodeReturned(QRCodeScanIdReturnedEvent event) {
        if (
            App.data.getContainer() != null &&
            App.data.getContainer().getId() == event.getContainerId()
        ) {
            App.data.saveScanId(event.getScanId(), App.data.getContainer().getId());
            showScanSection(event.getScanId());
        }
    }
    /**
     * True only when the latest container response held a setting extension with layout
     * badge_scan; getData resets it before each request.
     */
    private boolean isShowScan = false;

    /**
     * Stores every view this class uses, forces a few rows visible and wires the click listeners.
     * The listeners call private handlers, and several rows share onViewClicked, which dispatches
     * on view id.
     */
    @Override
    protected void bindView(View view) {
        fragmentMoreShareappTv = view.findViewById(R.id.fragment_more_shareapp_tv);
        fragmentMoreShareappFl = view.findViewById(R.id.fragment_more_shareapp_fl);
        fragmentMoreAboutUsTv = view.findViewById(R.id.fragment_more_about_us_tv);
        fragmentMoreAboutUsFl = view.findViewById(R.id.fragment_more_about_us_fl);
        fragmentMoreTutorialTv = view.findViewById(R.id.fragment_more_tutorial_tv);
        fragmentMoreTutorialFl = view.findViewById(R.id.fragment_more_tutorial_fl);
        fragmentMoreUserFeedbackTv = view.findViewById(R.id.fragment_more_user_feedback_tv);
        fragmentMoreUserFeedbackFl = view.findViewById(R.id.fragment_more_user_feedback_fl);
        fragmentMoreSignOutTv = view.findViewById(R.id.fragment_more_sign_out_tv);
        fragmentMoreSignOutFl = view.findViewById(R.id.fragment_more_sign_out_fl);
        fragmentMoreDeleteButton = view.findViewById(R.id.fragment_more_delete_button);
        fragmentMoreGeneralTv = view.findViewById(R.id.fragment_more_general_tv);
        fragmentMoreCommunityIv = view.findViewById(R.id.fragment_more_community_iv);
        fagmentMoreCommunityLabelTv = view.findViewById(R.id.fagment_more_community_label_tv);
        fagmentMoreCommunityNameTv = view.findViewById(R.id.fagment_more_community_name_tv);
        fragmentMoreCommunityRv = view.findViewById(R.id.fragment_more_community_rv);
        fragmentMoreLoadingPb = view.findViewById(R.id.fragment_more_loading_pb);
        fragmentMoreVersionNumberTv = view.findViewById(R.id.fragment_more_version_number);
        fragmentMoreCommunityHeaderTv = view.findViewById(R.id.fragment_more_community_header_tv);
        itemMoreCommunityFl = view.findViewById(R.id.item_more_community_fl);
        fragmentMoreSwitchTv = view.findViewById(R.id.fragment_more_community_header_switch_tv);
        fragmentMoreRecommendationsTv = view.findViewById(R.id.fragment_more_recommendations_tv);
        fragmentMoreRecInterstedinyouTv = view.findViewById(R.id.fragment_more_rec_interstedinyou_tv);
        fragmentMoreRecInterstedinyouFl = view.findViewById(R.id.fragment_more_rec_interstedinyou_fl);
        fragmentMoreRecInterestedTv = view.findViewById(R.id.fragment_more_rec_interested_tv);
        fragmentMoreRecInterestedFl = view.findViewById(R.id.fragment_more_rec_interested_fl);
        fragmentMoreRecSkippedTv = view.findViewById(R.id.fragment_more_rec_skipped_tv);
        fragmentMoreRecSkippedFl = view.findViewById(R.id.fragment_more_rec_skipped_fl);
        fragmentMoreScanTv = view.findViewById(R.id.fragment_more_scan_tv);
        fragmentMoreScanScanTv = view.findViewById(R.id.fragment_more_scan_scan_tv);
        scanABadgeButtonContainer = view.findViewById(R.id.fragment_more_scan_scan_fl);
        fragmentMoreScanListTv = view.findViewById(R.id.fragment_more_scan_list_tv);
        yourScanListButtonContainer = view.findViewById(R.id.fragment_more_scan_list_fl);
        fragmentMoreScanScannedlistTv = view.findViewById(R.id.fragment_more_scan_scannedlist_tv);
        yourScannedListButtonContainer = view.findViewById(R.id.fragment_more_scan_scannedlist_fl);
        scanSectionContainer = view.findViewById(R.id.fragment_more_scan_ll);
        yourProfileName = view.findViewById(R.id.your_profile_name);
        yourProfileImage = view.findViewById(R.id.your_profile_image);
        logoImage = view.findViewById(R.id.logo_image);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        switchEventTitle = view.findViewById(R.id.switch_event_title);
        switchEventIcon = view.findViewById(R.id.switch_event_image);
        switchEventContainer = view.findViewById(R.id.switch_event_container);
        privacyPolicyText = view.findViewById(R.id.privacy_policy_text);
        usagePolicyText = view.findViewById(R.id.usage_policy_text);
        eventProgramText = view.findViewById(R.id.event_program_text);
        eventProgramContainer = view.findViewById(R.id.item_more_event_program_container);
        pellatroFloorplanText = view.findViewById(R.id.pellatro_floorplan_text);
        pellatroFloorplanContainer = view.findViewById(R.id.item_more_pellatro_floorplan_container);
        qrCodeButtonText = view.findViewById(R.id.qr_code_button_text);
        qrCodeButtonContainer = view.findViewById(R.id.qr_code_button_container);
        containerSpecificItemsContainer = view.findViewById(R.id.container_specific_items_container);
        interestedItemsContainer = view.findViewById(R.id.interester_items_container);
        bannerAd = view.findViewById(R.id.banner_ad);

        View profileContainer = view.findViewById(R.id.your_profile_container);
        View privacyPolicyContainer = view.findViewById(R.id.privacy_policy_container);
        View usagePolicyContainer = view.findViewById(R.id.usage_policy_container);

        // These rows are made visible here whatever their state in the layout;
        // refreshContainerSpecificItems may hide the interested block again later.
        privacyPolicyContainer.setVisibility(View.VISIBLE);
        interestedItemsContainer.setVisibility(View.VISIBLE);
        fragmentMoreUserFeedbackFl.setVisibility(View.VISIBLE);

        profileContainer.setOnClickListener(v -> onProfileClick(v));
        eventProgramContainer.setOnClickListener(v -> onEventProgramClick(v));
        pellatroFloorplanContainer.setOnClickListener(v -> onPellatroFloorplanClick(v));
        switchEventContainer.setOnClickListener(v -> onSwitchClicked(v));
        privacyPolicyContainer.setOnClickListener(v -> onPrivacyPolicyClick(v));
        usagePolicyContainer.setOnClickListener(v -> onUsagePolicyClick(v));

        // The community card and the general rows below share the same id-based dispatcher.
        itemMoreCommunityFl.setOnClickListener(v -> onViewClicked(v));

        fragmentMoreShareappFl.setOnClickListener(v -> onViewClicked(v));
        fragmentMoreAboutUsFl.setOnClickListener(v -> onViewClicked(v));
        fragmentMoreTutorialFl.setOnClickListener(v -> onViewClicked(v));
        fragmentMoreUserFeedbackFl.setOnClickListener(v -> onViewClicked(v));
        fragmentMoreSignOutFl.setOnClickListener(v -> onViewClicked(v));
        fragmentMoreDeleteButton.setOnClickListener(v -> onViewClicked(v));

        // The three recommendation rows share onListClicked, which picks the list type from the
        // view id.
        fragmentMoreRecInterstedinyouFl.setOnClickListener(v -> onListClicked(v));
        fragmentMoreRecInterestedFl.setOnClickListener(v -> onListClicked(v));
        fragmentMoreRecSkippedFl.setOnClickListener(v -> onListClicked(v));

        // The two list buttons ignore the view argument because each has its own handler.
        scanABadgeButtonContainer.setOnClickListener(v -> onScanViewPressed(v));
        yourScanListButtonContainer.setOnClickListener(v -> onScanListClicked());
        yourScannedListButtonContainer.setOnClickListener(v -> onScannedByListClicked());

        // The QR button reads the scan id that showQRCodeButton stored in its tag.
        qrCodeButtonContainer.setOnClickListener(v -> showQRCode());
    }
}
