/*
 * Shows the signed-in user's profile for editing and saves changes through patchMe, plus an
 * optional picture upload. bindView looks up the views and wires their clicks, and initResources
 * and setFragment set labels and fonts. setProfileInView copies the stored user into the edit
 * fields, detaching the autosave watcher while it writes and attaching it again afterwards. A
 * pause in typing, the save button, back navigation and a finished crop all lead to postProfile,
 * while a picture change runs through activity results: gallery or camera, then a square crop,
 * then the upload. EventBus handlers fill in the QR code row, the metadata row and the contact
 * sharing row as their data arrives.
 */
package com.zenredor.menu.profile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.BackPressedEvent;
import com.zenredor.eventbus.ProfileUpdatedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.ProfileContactSharingFragment;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.menu.profile.reasons.EditReasonsListFragment;
import com.zenredor.metadata.OnboardingMetadata;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.networking.QRCodeEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.ImageUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.communities.AllCommunitiesFragment;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.contactsharing.ContactSharingOptions;
import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.ContactSharingInfo;
import com.zenredor.util.retrofit.models.ImageUpload;
import com.zenredor.util.retrofit.models.Interests;
import com.zenredor.util.retrofit.models.Matches;
import com.zenredor.util.retrofit.models.Position;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostMe;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the community-list dismiss callback only as an empty method; the rest of its
 * behaviour comes from the base fragment hooks overridden below.
 */
public class ProfileFragment extends BaseFragmentNew implements AllCommunitiesFragment.DismissListener {

    private static final String TAG = "ProfileFragment";
    /**
     * Request codes for the picture launches. onActivityResult also matches the camera and KitKat
     * gallery codes with 0x40000 added: 412 + 262144 = 262556 and 231 + 262144 = 262375.
     */
    public static int GALLERY_INTENT_CALLED = 152;
    public static int GALLERY_KITKAT_INTENT_CALLED = 231;
    public static int REQUEST_IMAGE_CAPTURE = 412;
    /**
     * Single shared instance handed out by getInstance; its fields, including any pending picture,
     * carry over between uses of that instance.
     */
    private static ProfileFragment instance;
    /**
     * Last bitmap decoded from a gallery pick; processImageFromGallery overwrites it on each pick.
     */
    private Bitmap bitmap;

    private ImageView profileImageIv;
    private TextView profileNameTv;
    private LinearLayout profileHeaderLl;
    private TextView profileRecommendationsHeaderTv;
    private TextView profileLtmTv;
    private TextView profileLtmCountTv;
    private FrameLayout profileLtmFl;
    private TextView profileInterestedInTv;
    private TextView profileInterestedInCountTv;
    private FrameLayout profileInterestedInFl;
    private TextView profileProfileHeaderTv;
    private TextView profileDetailsFirstNameTv;
    private EditText profileDetailsFirstNameEt;
    private TextView profileDetailsLastNameTv;
    private EditText profileDetailsLastNameEt;
    private TextView profileDetailsJobtitleTv;
    private EditText profileDetailsJobtitleEt;
    private TextView profileDetailsCompanyTv;
    private EditText profileDetailsCompanyEt;
    private TextView profileDetailsSummaryTv;
    private EditText profileDetailsSummaryEt;
    private ScrollView fragmentMenuProfileSv;
    private Button profileBtn;
    private TextView profileDetailsHeadlineTv;
    private EditText profileDetailsHeadlineEt;
    private TextView profileDetailsLocationTv;
    private EditText profileDetailsLocationEt;
    private TextView profileHeadlineTv;

    /**
     * Lists passed by onCatClicked to EditReasonsListFragment as its "reasons" argument; the
     * counts on screen are read from App.data instead.
     */
    private final ArrayList<Interests> mSubjectReasons = new ArrayList<>();
    private final ArrayList<Matches> mMatchReasons = new ArrayList<>();
    /**
     * Pending profile picture. When both imageUri and imageFile are set, postProfile uploads
     * imageFile after sending the text patch, and setProfileInView does not load the remote
     * picture over it.
     */
    private Uri imageUri;
    private File imageFile;
    private ProgressBar profilePb;
    private FrameLayout profileImageFl;
    private TextView toolbarTitle;
    private View qrCodeContainer;
    private TextView qrCodeText;
    private View metadataContainer;
    private View contactSharingContainer;
    /**
     * Options from the last ContactSharingSettingsReceivedEvent; null until that event arrives,
     * and passed as they are to the contact sharing screen.
     */
    private ContactSharingOptions contactSharingSettings;
    /**
     * Receiver for the recommendation-list local broadcast, kept so setFragment can unregister the
     * old one before registering a new one.
     */
    private BroadcastReceiver recommendationListReceiver;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static ProfileFragment getInstance() {
        if (instance == null) {
            instance = new ProfileFragment();
        }
        return instance;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_menu_profile;
    }

    @Override
    public void initResources(View view) {
        // Reads views that bindView assigns, so it has to run after bindView; each finished save
        // restores the button to this same translated text.
        profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
        setFonts();
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsFirstNameEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsLastNameEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsCompanyEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsHeadlineEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsJobtitleEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsLocationEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsSummaryEt);

        // The QR code row gets the same global tint as the backgrounds of the edit fields.
        UIUtils.setBackgroundDrawableGlobalTint(qrCodeContainer);
    }

    @Override
    protected void bindView(View view) {
        // Looks up every view by id; fields read later without a null check, such as
        // contactSharingValue or questionButton, depend on this having run.
        profileImageIv = view.findViewById(R.id.profile_image_iv);
        profileNameTv = view.findViewById(R.id.profile_name_tv);
        profileHeaderLl = view.findViewById(R.id.profile_header_ll);
        profileRecommendationsHeaderTv = view.findViewById(R.id.profile_recommendations_header_tv);
        profileLtmTv = view.findViewById(R.id.profile_ltm_tv);
        profileLtmCountTv = view.findViewById(R.id.profile_ltm_count_tv);
        profileLtmFl = view.findViewById(R.id.profile_ltm_fl);
        profileInterestedInTv = view.findViewById(R.id.profile_interested_in_tv);
        profileInterestedInCountTv = view.findViewById(R.id.profile_interested_in_count_tv);
        profileInterestedInFl = view.findViewById(R.id.profile_interested_in_fl);
        profileProfileHeaderTv = view.findViewById(R.id.profile_profile_header_tv);
        profileDetailsFirstNameTv = view.findViewById(R.id.profile_details_first_name_tv);
        profileDetailsFirstNameEt = view.findViewById(R.id.profile_details_first_name_et);
        profileDetailsLastNameTv = view.findViewById(R.id.profile_details_last_name_tv);
        profileDetailsLastNameEt = view.findViewById(R.id.profile_details_last_name_et);
        profileDetailsJobtitleTv = view.findViewById(R.id.profile_details_jobtitle_tv);
        profileDetailsJobtitleEt = view.findViewById(R.id.profile_details_jobtitle_et);
        profileDetailsCompanyTv = view.findViewById(R.id.profile_details_company_tv);
        profileDetailsCompanyEt = view.findViewById(R.id.profile_details_company_et);
        profileDetailsSummaryTv = view.findViewById(R.id.profile_details_summary_tv);
        profileDetailsSummaryEt = view.findViewById(R.id.profile_details_summary_et);
        fragmentMenuProfileSv = view.findViewById(R.id.fragment_menu_profile_sv);
        profileBtn = view.findViewById(R.id.profile_btn);
        profileDetailsHeadlineTv = view.findViewById(R.id.profile_details_headline_tv);
        profileDetailsHeadlineEt = view.findViewById(R.id.profile_details_headline_et);
        profileDetailsLocationTv = view.findViewById(R.id.profile_details_location_tv);
        profileDetailsLocationEt = view.findViewById(R.id.profile_details_location_et);
        profileHeadlineTv = view.findViewById(R.id.profile_headline_tv);
        profilePb = view.findViewById(R.id.profile_pb);
        profileImageFl = view.findViewById(R.id.profile_image_fl);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        qrCodeText = view.findViewById(R.id.qr_code_text);
        qrCodeContainer = view.findViewById(R.id.qr_code_container);
        metadataContainer = view.findViewById(R.id.profile_metadata_container);
        profileMetadataText = view.findViewById(R.id.profile_metadata_text);
        contactSharingContainer = view.findViewById(R.id.contact_sharing_container);
        contactSharingHeader = view.findViewById(R.id.contact_sharing_header);
        contactSharingText = view.findViewById(R.id.contact_sharing_text);
        contactSharingValue = view.findViewById(R.id.contact_sharing_value);
        questionButton = view.findViewById(R.id.question_button);
        profileImageEditIcon = view.findViewById(R.id.profile_image_edit_icon);
        metadataButtonContainer = view.findViewById(R.id.profile_metadata_button_container);
        profileEditDisabledMessageContainer = view.findViewById(R.id.profile_edit_disabled_message_container);
        profileEditDisabledMessageText1 = view.findViewById(R.id.profile_edit_disabled_message_text1);
        profileEditDisabledMessageText2 = view.findViewById(R.id.profile_edit_disabled_message_text2);
        profileEditDisabledMessageText3 = view.findViewById(R.id.profile_edit_disabled_message_text3);

        // The back button and the contact sharing row are needed only for their click handlers, so
        // they stay local.
        View backButton = view.findViewById(R.id.back_button);
        View contactSharingButtonContainer = view.findViewById(R.id.contact_sharing__button_container);

        // Both save and back end in postProfile; the two reason rows share onCatClicked, which
        // branches on the view id.
        backButton.setOnClickListener(this::onBackClicked);
        profileBtn.setOnClickListener(this::onViewClicked);
        profileLtmFl.setOnClickListener(this::onCatClicked);
        profileInterestedInFl.setOnClickListener(this::onCatClicked);
        profileImageFl.setOnClickListener(v -> onImageClicked());
        qrCodeContainer.setOnClickListener(v -> showQRCode());
        metadataButtonContainer.setOnClickListener(v -> onChangeMetadataClick());
        contactSharingButtonContainer.setOnClickListener(v -> onContactSharingClick());
        questionButton.setOnClickListener(v -> onQuestionButtonClicked());
    }

    /**
     * Debounced autosave shared by the edit fields. Each change cancels the pending check, and a
     * change that leaves non-empty text restarts a 1500 ms wait, after which postProfile runs.
     * Clearing a field to empty cancels without rescheduling, so an emptied field is not saved
     * until another edit or a manual save.
     */
    private final TextWatcher editFinishedListener = new TextWatcher() {
        private final long delay = 1500;
        long lastTextEdit = 0;
        // Created with the looper of the thread that builds the fragment, so the checker and the
        // postProfile call it makes run on that thread.
        final Handler handler = new Handler();

        private final Runnable inputFinishChecker = new Runnable() {
            public void run() {
                // A run posted 1500 ms after the last edit passes this check because now is past
                // lastTextEdit + 1000: an edit at t=0 fires at t=1500, and 1500 > 1000. The 500 ms
                // margin still lets a slightly early run count.
                if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
                    postProfile();
                    // Removing after the save drops any other copy of the checker still queued, so
                    // one burst of typing leads to a single save even if the runnable was posted
                    // more than once.
                    handler.removeCallbacks(inputFinishChecker);
                }
            }
        };

        @Override
        public void onTextChanged(CharSequence sq, int start, int before, int count) {
            // Every change cancels the queued save, so continuous typing keeps postponing it.
            handler.removeCallbacks(inputFinishChecker);
        }

        @Override
        public void afterTextChanged(Editable ed) {
            // Only non-empty text schedules a save. lastTextEdit is set just before posting, so
            // the check in inputFinishChecker measures from this edit.
            if (ed.length() > 0) {
                lastTextEdit = System.currentTimeMillis();
                handler.postDelayed(inputFinishChecker, delay);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {
        }

    };

    /**
     * Attaches the autosave watcher to the edit fields; does nothing when bindView has not run
     * yet.
     */
    private void addAutoSaveTextListeners() {
        if (profileDetailsFirstNameEt == null) {
            return;
        }

        profileDetailsFirstNameEt.addTextChangedListener(editFinishedListener);
        profileDetailsLastNameEt.addTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.addTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.addTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.addTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.addTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.addTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.addTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.addTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.addTextChangedListener(editFinishedListener);
        profileDetailsHeadlineEt.addTextChangedListener(editFinishedListener);
    }

    /**
     * Counterpart of addAutoSaveTextListeners, called before this class writes field text
     * (setProfileInView) or sends a save (postProfile), so those writes do not schedule another
     * autosave.
     */
    private void removeAutoSaveTextListeners() {
        if (profileDetailsFirstNameEt == null) {
            return;
        }

        profileDetailsFirstNameEt.removeTextChangedListener(editFinishedListener);
        profileDetailsLastNameEt.removeTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.removeTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.removeTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.removeTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.removeTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.removeTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.removeTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.removeTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.removeTextChangedListener(editFinishedListener);
        profileDetailsHeadlineEt.removeTextChangedListener(editFinishedListener);
    }

    @Override
    public void setFragment() {
        // Refreshes every label from the current translation and then reloads the user fields and
        // reason counts; the recommendation-list broadcast receiver also runs this again.
        profileDetailsFirstNameTv.setText(App.data.getTranslation().editProfileFirstNameLabel);
        profileDetailsLastNameTv.setText(App.data.getTranslation().editProfileLastNameLabel);
        profileDetailsCompanyTv.setText(App.data.getTranslation().editProfileCompany);
        profileDetailsSummaryTv.setText(App.data.getTranslation().editProfileJobCompany);
        profileDetailsLocationTv.setText(App.data.getTranslation().editProfileLocation);
        profileDetailsJobtitleTv.setText(App.data.getTranslation().editProfileJobTitle);
        profileDetailsHeadlineTv.setText(App.data.getTranslation().profileHeadlineTitle);

        profileRecommendationsHeaderTv.setText(App.data.getTranslation().editProfileRecommendationsHeader);
        profileProfileHeaderTv.setText(App.data.getTranslation().editProfileBasicInfo);
        profileLtmTv.setText(App.data.getTranslation().editProfileLookingToMeet);
        profileInterestedInTv.setText(App.data.getTranslation().editProfileInterestedIn);
        toolbarTitle.setText(App.data.getTranslation().toolbarProfile);

        contactSharingHeader.setText(App.data.getTranslation().contactDetailsAndVisibilityHeaderMobile);
        contactSharingText.setText(App.data.getTranslation().contactDetails);

        // setProfileInView fills the fields from the cached user, and getMyReasons fetches both
        // reason lists again; the counts update a second time when those calls return.
        setProfileInView();
        getMyReasons();

        // Unregistering the previous receiver first leaves one registration after repeated
        // setFragment calls, not a growing stack of them.
        if (recommendationListReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recommendationListReceiver);
        }
        recommendationListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast can arrive after the view is gone; setFragment would then write to
                // a destroyed layout, so it is skipped.
                if (getView() == null) {
                    return;
                }
                setFragment();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                recommendationListReceiver,
                new IntentFilter("BROADCAST_RECOMMENDATION_LIST_DELTE")
        );

        Log.i(TAG, "Set fragment");
        // Shows the counts already cached in App.data at once, before the network calls above
        // answer.
        setReasonsCount();
    }

    private void setFonts() {
        // Bold for headers, field labels, the name, the headline and the QR text; regular for the
        // counts, the reason labels and the metadata text.
        FontContainer.setFont(App.latoBold,
                profileProfileHeaderTv,
                profileRecommendationsHeaderTv,
                profileDetailsCompanyTv,
                profileDetailsHeadlineTv,
                profileDetailsJobtitleTv,
                profileDetailsLocationTv,
                profileDetailsFirstNameTv,
                profileDetailsLastNameTv,
                profileDetailsSummaryTv,
                profileHeadlineTv,
                profileNameTv,
                toolbarTitle,
                qrCodeText
        );
        FontContainer.setFont(App.latoRegular,
                profileInterestedInCountTv,
                profileLtmCountTv,
                profileLtmTv,
                profileInterestedInTv,
                profileMetadataText
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCommunityListDismissed() {
    }

    //region Networking

    public void postProfile() {
        // Builds a patch from the trimmed field texts and sends it, and also uploads a pending
        // picture. Returns before doing anything when the views are not bound. The watchers are
        // detached here and attached again only on failure; after a success they stay off until
        // setProfileInView runs again.
        PostMe postMe = new PostMe();
        if (profileDetailsFirstNameEt == null) {
            return;
        }

        removeAutoSaveTextListeners();

        String profileFirstName = profileDetailsFirstNameEt.getText().toString().trim();
        String profileLastName = profileDetailsLastNameEt.getText().toString().trim();
        String profileHeadline = profileDetailsHeadlineEt.getText().toString().trim();
        String profileJobTitle = profileDetailsJobtitleEt.getText().toString().trim();
        String profileCompanyName = profileDetailsCompanyEt.getText().toString().trim();
        String profileLocation = profileDetailsLocationEt.getText().toString().trim();
        String profileSummary = profileDetailsSummaryEt.getText().toString().trim();

        // A blank first or last name becomes a single non-breaking space, so the patch never
        // carries an empty name; a first name of Ann with a blank last name gives the name Ann, a
        // space, then the non-breaking space.
        if (StringUtils.isBlank(profileFirstName)) {
            profileFirstName = "\u00A0";
        }

        if (StringUtils.isBlank(profileLastName)) {
            profileLastName = "\u00A0";
        }

        postMe.setFirst_name(profileFirstName);
        postMe.setLast_name(profileLastName);
        postMe.setName(profileFirstName + " " + profileLastName);
        // The other text fields follow the same rule: blank after trim becomes the non-breaking
        // space, otherwise the trimmed text is sent.
        postMe.setHeadline(StringUtils.isBlank(profileHeadline) ? "\u00A0" : profileHeadline);
        postMe.setJob_title(StringUtils.isBlank(profileJobTitle) ? "\u00A0" : profileJobTitle);
        postMe.setCompany_name(StringUtils.isBlank(profileCompanyName) ? "\u00A0" : profileCompanyName);
        postMe.setLocation(StringUtils.isBlank(profileLocation) ? "\u00A0" : profileLocation);
        postMe.setSummary(StringUtils.isBlank(profileSummary) ? "\u00A0" : profileSummary);

        // An empty, disabled button marks a save in progress and blocks another tap until a
        // callback restores it.
        profileBtn.setEnabled(false);
        profileBtn.setText("");

        RetrofitApi.getInstance().getApiInterface().patchMe(
                postMe
        ).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                // With no picture pending, this callback restores the button. Otherwise it leaves
                // the button alone and the upload observer restores it, so with a picture the
                // button waits for the upload, not the patch. getView() guards against a destroyed
                // layout.
                if (getView() != null && (imageFile == null || imageUri == null)) {
                    profileBtn.setEnabled(true);
                    profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                    profilePb.setVisibility(View.GONE);
                }

                // A non-successful answer ends here with no message and without attaching the
                // watchers again.
                if (!response.isSuccessful()) {
                    return;
                }

                Log.i(TAG, "onSuccess");
                // Stores the returned user as the signed-in user and posts ProfileUpdatedEvent so
                // other screens can react.
                App.getInstance().setUser(response.body().data);
                EventBus.getDefault().post(new ProfileUpdatedEvent());
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                // Toast.makeText can throw when the fragment no longer has an activity, so such an
                // exception is only printed.
                try {
                    Toast.makeText(getActivity(), App.data.getTranslation().myProfileUpdateFailed, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the failure path attaches the watchers again, so later edits can autosave.
                addAutoSaveTextListeners();
            }
        });

        // The upload needs both the file and its Uri; with either one missing, only the text patch
        // is sent.
        if (imageFile == null || imageUri == null) {
            return;
        }

        // The MIME type comes from the content resolver for imageUri and falls back to image/png
        // when the resolver returns none.
        String contentType = getActivity().getContentResolver().getType(imageUri);
        if (contentType == null) {
            contentType = "image/png";
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(contentType), imageFile);
        // Sent as a multipart form part named picture, carrying the file's own name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", imageFile.getName(), requestFile);

        // The upload runs on a new thread and its callbacks come back on the Android main thread,
        // where the button and progress bar are changed.
        RetrofitApi.getInstance().getApiInterface().userPostImage(body).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseModel<ImageUpload>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An upload failure only shows a toast and restores the button; imageFile
                        // and imageUri stay set, so the next postProfile sends the same picture
                        // again.
                        Log.e(TAG, "onError: ", e);
                        try {
                            Toast.makeText(getActivity(), App.data.getTranslation().myProfileImageUploadFailed, Toast.LENGTH_LONG).show();
                            if (getView() != null) {
                                profileBtn.setEnabled(true);
                                profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                                profilePb.setVisibility(View.GONE);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(BaseModel<ImageUpload> response) {
                        // Success only restores the button; the returned ImageUpload is not read
                        // here.
                        if (getView() != null) {
                            profileBtn.setEnabled(true);
                            profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                            profilePb.setVisibility(View.GONE);
                        }
                    }
                });
    }

    //endregion
    private void disableProfileEditing() {
        // Locks the profile: the fields, picture frame and metadata row stop responding, the edit
        // icon turns grey and the notice for the current container is shown. enableProfileEditing
        // reverses it.
        profileMetadataText.setEnabled(false);
        profileDetailsFirstNameEt.setEnabled(false);
        profileDetailsLastNameEt.setEnabled(false);
        profileDetailsCompanyEt.setEnabled(false);
        profileDetailsHeadlineEt.setEnabled(false);
        profileDetailsJobtitleEt.setEnabled(false);
        profileDetailsLocationEt.setEnabled(false);
        profileDetailsSummaryEt.setEnabled(false);
        profileDetailsSummaryEt.setEnabled(false);
        profileImageFl.setClickable(false);
        metadataButtonContainer.setClickable(false);
        UIUtils.setImageTint(profileImageEditIcon, getResources().getColor(R.color.text_grey));
        profileEditDisabledMessageContainer.setVisibility(View.VISIBLE);
        setupEditingDisabledMessage();
    }

    private void enableProfileEditing() {
        // Reverses disableProfileEditing and hides the notice; setProfileInView calls this on
        // every refresh.
        profileMetadataText.setEnabled(true);
        profileDetailsFirstNameEt.setEnabled(true);
        profileDetailsLastNameEt.setEnabled(true);
        profileDetailsCompanyEt.setEnabled(true);
        profileDetailsHeadlineEt.setEnabled(true);
        profileDetailsJobtitleEt.setEnabled(true);
        profileDetailsLocationEt.setEnabled(true);
        profileDetailsSummaryEt.setEnabled(true);
        profileDetailsSummaryEt.setEnabled(true);
        profileImageFl.setClickable(true);
        metadataButtonContainer.setClickable(true);
        UIUtils.setImageGlobalTint(profileImageEditIcon);
        profileEditDisabledMessageContainer.setVisibility(View.GONE);
    }

    //region Listeners
    private void onBackClicked(View view) {
        // Navigates back first and then saves; postProfile checks only that the first-name field
        // is bound, so it still sends the current texts.
        MainFragmentActivity.getInstance().onBackPressed();
        postProfile();
    }

    @Subscribe
    public void onBackPressed(BackPressedEvent event) {
        postProfile();
    }

    private File getImageFile() throws IOException {
        // Creates an empty, uniquely named .jpg in the public DCIM/Camera folder (prefix JPEG_,
        // then the current millis and an underscore, then a random part from createTempFile) and
        // records its path with a file: prefix in currentPhotoPath.
        String imageFileName = "JPEG_" + System.currentTimeMillis() + "_";
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File imageFile = File.createTempFile(imageFileName, ".jpg", albumF);
        currentPhotoPath = "file:" + imageFile.getAbsolutePath();
        return imageFile;
    }

    private String currentPhotoPath = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception while reading or writing the images is printed and that result is dropped,
        // leaving the screen as it was.
        try {
            // request codes may also arrive with 0x40000 added to them
            if ((requestCode == 262556 || requestCode == REQUEST_IMAGE_CAPTURE) && resultCode == Activity.RESULT_OK) {
                // The camera result needs RESULT_OK. The gallery branch matches 152, 231 or 262375
                // whatever the resultCode, and processImageFromGallery returns on its own when no
                // data came back.
                processImageFromCamera(data);
            } else if (requestCode == 262375 || requestCode == GALLERY_KITKAT_INTENT_CALLED || requestCode == GALLERY_INTENT_CALLED) {
                processImageFromGallery(data);
            } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                // Crop finished: switch to the cropped copy, show it in the circular image at
                // once, then save so the picture is uploaded along with the current texts.
                processImageFromUCrop(data);
                GlideUtils.loadImage(profileImageIv, imageUri, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
                postProfile();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // Crop errors are only logged; imageFile and imageUri stay as the earlier steps
                // left them.
                final Throwable error = UCrop.getError(data);
                Log.e("Cropping", "Error on cropping", error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processImageFromUCrop(Intent data) throws IOException {
        // Reads uCrop's output Uri, decodes it and rewrites it as JPEG to test.jpg in the app's
        // private files, deleting any earlier test.jpg. In the end imageFile and imageUri both
        // point at that copy.
        final Uri resultUri = UCrop.getOutput(data);
        imageUri = resultUri;
        // Set from the crop output first, then replaced below once the copy has been written.
        imageFile = new File(imageUri.getPath());

        Bitmap croppedBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), resultUri);
        File file = new File(getContext().getFilesDir() + File.separator + "test.jpg");
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outStream = new FileOutputStream(file);
        imageFile = file;
        // The crop was capped at 1000 x 1000 by withMaxResultSize, so this bitmap is no larger
        // than that when it is written at quality 97.
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 97, outStream);
        outStream.flush();
        outStream.close();

        imageUri = Uri.fromFile(imageFile);
    }

    private void processImageFromGallery(Intent data) throws IOException {
        // When an Image is picked
        if (data != null && data.getData() != null) {
            // Decodes the chosen image through MediaStore and falls back to a stream decode if
            // that returns null; with no usable bitmap it logs and stops before cropping.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
            }

            if (bitmap == null) {
                Log.e("ProfileFragment", "NO BITMAP");
                return;
            }

            // Crop output goes to temp_photo.jpg in the app-specific external files folder, the
            // same destination the camera path uses.
            Uri destinationUri = Uri.fromFile(new File(App.getInstance().getExternalFilesDir(null) + File.separator + "temp_photo.jpg"));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Writes a copy at the bitmap's own width and height (createScaledBitmap does not
            // resize here) to a file named image.png through ImageUtils; that file, not the picked
            // Uri, becomes the crop source and the pending imageFile.
            imageFile = ImageUtils.decodeFileFromBitmap
                    (
                            getActivity(),
                            Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false),
                            "image.png"
                    );

            imageUri = Uri.fromFile(new File(imageFile.getAbsolutePath()));
            UCrop.Options ucropOptions = new UCrop.Options();
            ucropOptions.setToolbarWidgetColor(Properties.getInstance().getGlobalColor());
            ucropOptions.setActiveControlsWidgetColor(Properties.getInstance().getGlobalColor());
            // Starts a square crop capped at 1000 x 1000, with the app's global colour on the
            // toolbar and controls; onActivityResult matches its result against
            // UCrop.REQUEST_CROP.
            UCrop.of(imageUri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(1000, 1000)
                    .withOptions(ucropOptions)
                    .start(getActivity());
        }
    }

    private void processImageFromCamera(Intent data) throws IOException {
        // Crops the photo at imageUri, which the permission path of doOpenCamera sets to a new
        // MediaStore entry; with no imageUri it returns without cropping.
        if (imageUri == null) {
            return;
        }
        // Any earlier temp_photo.jpg is deleted first, so uCrop writes a fresh file.
        File destinationFile = new File(App.getInstance().getExternalFilesDir(null) + File.separator + "temp_photo.jpg");
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        Uri destinationUri = Uri.fromFile(destinationFile);

        UCrop.Options ucropOptions = new UCrop.Options();
        ucropOptions.setToolbarWidgetColor(Properties.getInstance().getGlobalColor());
        ucropOptions.setActiveControlsWidgetColor(Properties.getInstance().getGlobalColor());
        // Same square crop capped at 1000 x 1000 as the gallery path.
        UCrop.of(imageUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1000, 1000)
                .withOptions(ucropOptions)
                .start(getActivity());
    }

    public void setProfileInView() {
        // Copies the signed-in user into the header and edit fields with the autosave watcher
        // detached, then starts the QR, metadata and container config loads and enables editing.
        // Does nothing before bindView or when no user is signed in.
        if (profileDetailsFirstNameEt == null) {
            return;
        }

        if (App.getInstance().getSignedInUser() == null) {
            return;
        }

        removeAutoSaveTextListeners();

        // The header name joins only the non-empty parts: a first name of Ann with an empty last
        // name gives "Ann " with a trailing space, and two empty names give an empty string.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(App.getInstance().getSignedInUser().getFirstName())) {
            sb.append(App.getInstance().getSignedInUser().getFirstName()).append(" ");
        }
        if (!TextUtils.isEmpty(App.getInstance().getSignedInUser().getLastName())) {
            sb.append(App.getInstance().getSignedInUser().getLastName());
        }
        profileNameTv.setText(sb.toString());
        profileHeadlineTv.setText(App.getInstance().getSignedInUser().getHeadline());

        // A locally picked picture (imageFile set) keeps showing; otherwise the remote picture URL
        // is loaded, or the placeholder when there is none.
        if (imageFile == null) {
            if (!TextUtils.isEmpty(App.getInstance().getSignedInUser().getPictureUrl())) {
                GlideUtils.loadImage(profileImageIv, App.getInstance().getSignedInUser().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            } else {
                GlideUtils.loadImage(profileImageIv, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            }
        }

        // Each field is rewritten only when its text differs from the stored value, so an
        // unchanged field keeps its text and cursor.
        if (!profileDetailsFirstNameEt.getText().toString().equals(App.getInstance().getSignedInUser().getFirstName())) {
            profileDetailsFirstNameEt.setText(App.getInstance().getSignedInUser().getFirstName());
        }

        if (!profileDetailsLastNameEt.getText().toString().equals(App.getInstance().getSignedInUser().getLastName())) {
            profileDetailsLastNameEt.setText(App.getInstance().getSignedInUser().getLastName());
        }

        if (!profileDetailsJobtitleEt.getText().toString().equals(App.getInstance().getSignedInUser().getJobTitle())) {
            profileDetailsJobtitleEt.setText(App.getInstance().getSignedInUser().getJobTitle());
        }

        if (!profileDetailsLocationEt.getText().toString().equals(App.getInstance().getSignedInUser().getLocation())) {
            profileDetailsLocationEt.setText(App.getInstance().getSignedInUser().getLocation());
        }

        if (!profileDetailsCompanyEt.getText().toString().equals(App.getInstance().getSignedInUser().getCompanyName())) {
            profileDetailsCompanyEt.setText(App.getInstance().getSignedInUser().getCompanyName());
        }

        if (!profileDetailsSummaryEt.getText().toString().equals(App.getInstance().getSignedInUser().getSummary())) {
            // The summary is compared as plain text but written through fromHtml, so a stored
            // summary that holds HTML markup never matches and is rewritten on every call.
            profileDetailsSummaryEt.setText(UIUtils.fromHtml(App.getInstance().getSignedInUser().getSummary()));
        }

        if (!profileDetailsHeadlineEt.getText().toString().equals(App.getInstance().getSignedInUser().getHeadline())) {
            profileDetailsHeadlineEt.setText(App.getInstance().getSignedInUser().getHeadline());
        }

        profileDetailsFirstNameEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsLastNameEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsJobtitleEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsCompanyEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsLocationEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsSummaryEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileMetadataText.setText(App.data.getTranslation().profileMetadataText);

        // Any position with a non-blank summary then replaces the summary field; when there are
        // several, the last one in the list wins.
        for (Position p : App.getInstance().getSignedInUser().getPositions()) {
            if (StringUtils.isNotBlank(p.getSummary())) {
                profileDetailsSummaryEt.setText(UIUtils.fromHtml(p.getSummary()));
            }
        }

        // The watcher is attached only after every setText above; attaching it earlier would make
        // this refresh schedule an autosave.
        loadScanId();
        checkIfMetadataExists();
        addAutoSaveTextListeners();
        // Requested on every refresh; onContactSharingInfoSaved makes the same request after a
        // sharing change.
        OnboardingMetadataEndpoint.getContainerConfig();
        enableProfileEditing();
    }

    private void setupEditingDisabledMessage() {
        // Fills the three notice lines. The third becomes an underlined link only when this
        // container has a link label, and it opens its URL through ACTION_VIEW, doing nothing when
        // the URL is empty; without a label the third line is hidden.
        profileEditDisabledMessageText1.setText(App.data.getTranslation().profileEditingDisabled);
        profileEditDisabledMessageText2.setText(getProfileDisabledTextMessage());

        if (!TextUtils.isEmpty(getProfileDisabledTextLinkLabel())) {
            profileEditDisabledMessageText3.setText(getProfileDisabledTextLinkLabel());
            profileEditDisabledMessageText3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            profileEditDisabledMessageText3.setOnClickListener(view -> {
                String url = getProfileDisabledTextLinkUrl();
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
        } else {
            profileEditDisabledMessageText3.setVisibility(View.GONE);
        }
    }

    private String getProfileDisabledTextMessage() {
        // Picks the message key by the current container id: each of the three id constants has
        // its own key, and any other id gets the fallback key.
        if (App.getCurrentContainerId() == MONEY_2020_EUROPE_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageMoney2020Europe");
        } else if (App.getCurrentContainerId() == MONEY_2020_USA_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageMoney2020Usa");
        } else if (App.getCurrentContainerId() == BLOOMBERG_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledMessageDSEI");
        }
    }

    private String getProfileDisabledTextLinkLabel() {
        // Uses the same id order as getProfileDisabledTextMessage, so the link label always
        // belongs to the message shown.
        if (App.getCurrentContainerId() == MONEY_2020_EUROPE_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelMoney2020Europe");
        } else if (App.getCurrentContainerId() == MONEY_2020_USA_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelMoney2020Usa");
        } else if (App.getCurrentContainerId() == BLOOMBERG_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelDSEI");
        }
    }

    private String getProfileDisabledTextLinkUrl() {
        // Same id order again, so the link URL matches its label; the fallback key covers every
        // other container id.
        if (App.getCurrentContainerId() == MONEY_2020_EUROPE_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkMoney2020Europe");
        } else if (App.getCurrentContainerId() == MONEY_2020_USA_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkMoney2020Usa");
        } else if (App.getCurrentContainerId() == BLOOMBERG_LIVE_ID) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledLinkDSEI");
        }
    }

    //endregion

    //region Networking Get Reasons From me

    private void getMyReasons() {
        // Fetches the interest and match lists in two separate calls. Each success stores its list
        // in App.data and redraws both counts, so the counts are right whichever call returns
        // first. Failures are only logged and leave the old counts.
        RetrofitApi.getInstance().getApiInterface().getUserInterests().enqueue(new Callback<BaseArrayModel<Interests>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Interests>> call, Response<BaseArrayModel<Interests>> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                App.data.setInterests(response.body().data);
                setReasonsCount();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Interests>> call, Throwable e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        });

        RetrofitApi.getInstance().getApiInterface().getUserMatches().enqueue(new Callback<BaseArrayModel<Matches>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Matches>> call, Response<BaseArrayModel<Matches>> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                App.data.setMatches(response.body().data);
                setReasonsCount();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Matches>> call, Throwable e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        });
    }

    //endregion

    private void setReasonsCount() {
        // Network callbacks can arrive after the view is destroyed, so the counts, which are the
        // sizes of the two lists in App.data, are written only while a view exists.
        if (getView() == null) {
            return;
        }
        profileInterestedInCountTv.setText(String.valueOf(App.data.getInterests().size()));
        profileLtmCountTv.setText(String.valueOf(App.data.getMatches().size()));
    }

    //region Listeners

    private void onViewClicked(View view) {
        // Save button: hides the keyboard and saves at once, without the autosave wait.
        hideKeyboard();
        postProfile();
    }

    private void onCatClicked(View view) {

        // Opens the reason editor for the tapped row. The two rows differ only in title, the type
        // string sent (interested_in or looking_to_meet) and the list passed; saving there fetches
        // both lists again, so the counts here update.
        EditReasonsListFragment editReasonsListFragment = new EditReasonsListFragment();

        Bundle data = new Bundle();
        switch (view.getId()) {
            case R.id.profile_interested_in_fl:
                data.putString("title", App.data.getTranslation().editProfileInterestedIn);
                data.putString("type", "interested_in");
                data.putSerializable("reasons", mSubjectReasons);
                editReasonsListFragment.setOnSaveClickListener(new EditReasonsListFragment.SaveClickListener() {
                    @Override
                    public void didClickSave() {
                        getMyReasons();
                    }
                });
                getMainFragmentActivity().addFragment(editReasonsListFragment, data, TAG, "Right", "Right");
                break;
            case R.id.profile_ltm_fl:
                data.putString("title", App.data.getTranslation().editProfileLookingToMeet);
                data.putString("type", "looking_to_meet");
                data.putSerializable("reasons", mMatchReasons);
                editReasonsListFragment.setOnSaveClickListener(new EditReasonsListFragment.SaveClickListener() {
                    @Override
                    public void didClickSave() {
                        getMyReasons();
                    }
                });
                getMainFragmentActivity().addFragment(editReasonsListFragment, data, TAG, "Right", "Right");
                break;
        }
    }

    private void onImageClicked() {
        // Asks for the picture source: the positive button opens the gallery and the negative
        // button the camera.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doOpenGallery();
            }
        });

        alert.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doOpenCamera();
            }
        });

        alert.show();
    }


    private void doOpenCamera() {
        // Does nothing when no app can take a picture. On Android M and later the camera
        // permission is requested first, and once it is granted the photo target is a new
        // MediaStore entry stored in imageUri; below M the plain capture intent starts with no
        // output Uri.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                new PermissionWrapper.Builder(getContext())
                        .addPermissions(new String[]{Manifest.permission.CAMERA})
                        .addPermissionRationale("Please allow Camera Permission to be able to take photo")
                        .addPermissionsGoSettings(true)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                // This inserted Uri is what processImageFromCamera later crops,
                                // since the camera writes its photo there.
                                imageUri = getContext().getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                                getActivity().startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                            }

                            @Override
                            public void onDenied(String permission) {
                                // A denial is only logged; no picture is taken and no message is
                                // shown.
                                Log.i(getClass().getSimpleName(), "Permission was not granted.");
                            }
                        }).build().request();
            } else {
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void doOpenGallery() {
        // Before KitKat, images are picked with ACTION_GET_CONTENT under code 152. From KitKat on,
        // ACTION_OPEN_DOCUMENT is used under code 231. onActivityResult handles both codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select image"), GALLERY_INTENT_CALLED);
        } else {
            // KITKAT
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }
    }

    @Override
    protected MainFragmentActivity getMainFragmentActivity() {
        // Casts the hosting activity; onCatClicked and onContactSharingClick depend on this
        // fragment being hosted by MainFragmentActivity.
        return (MainFragmentActivity) getActivity();
    }

    //endregion
    //region QR Code

    private void showQRCode() {
        // The scan id lives in the QR row's tag, which showQRCodeButton sets; with no id yet, a
        // tap does nothing.
        String scanId = (String) qrCodeContainer.getTag();
        if (scanId == null) {
            return;
        }
        ProfileQRCodeFragment prof = new ProfileQRCodeFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_SCAN_ID", scanId);
        MainFragmentActivity.getInstance().addFragment(prof, args, ThingPopupFragment.class.getName(), "Right", "Right");
    }

    @Subscribe
    public void onQRCodeReturned(QRCodeScanIdReturnedEvent event) {
        // Events for another container are dropped: with container 7 current, an event for 8 is
        // ignored. A matching id is cached per container and then shown.
        if (App.data.getContainer() == null) {
            return;
        }

        if (App.data.getContainer().getId() != event.getContainerId()) {
            return;
        }

        App.data.saveScanId(event.getScanId(), App.data.getContainer().getId());
        showQRCodeButton(event.getScanId());
    }

    private void showQRCodeButton(String scanId) {
        // Stores the id on the row, replaces [event_name] in the translated text with the
        // container name and shows the row.
        qrCodeContainer.setTag(scanId);
        qrCodeText.setText(App.data.getTranslation().profileQRCodeText.replace("[event_name]", App.data.getContainer().getName()));
        qrCodeContainer.setVisibility(View.VISIBLE);
    }

    private void loadScanId() {
        // Uses the id cached for the current container when there is one; otherwise it asks
        // QRCodeEndpoint, and onQRCodeReturned shows the row when an id for this container
        // arrives.
        if (App.data.getContainer() == null) {
            return;
        }

        if (App.data.getScanId(App.data.getContainer().getId()) != null) {
            showQRCodeButton(App.data.getScanId(App.data.getContainer().getId()));
        } else {
            QRCodeEndpoint.getInstance().getQRCodeScanId(App.data.getContainer().getId());
        }
    }

    //endregion
    //region Metadata
    private TextView profileMetadataText;
    private TextView contactSharingHeader;
    private TextView contactSharingText;
    private TextView contactSharingValue;
    /**
     * Last sharing info received; null until then, which keeps the sharing row hidden.
     */
    private ContactSharingInfo contactSharingInfo;
    private ImageView questionButton;
    private ImageView profileImageEditIcon;
    private ViewGroup metadataButtonContainer;
    /**
     * Container ids compared with App.getCurrentContainerId() to choose the editing-disabled
     * message, link label and link.
     */
    private final static int MONEY_2020_EUROPE_LIVE_ID = 3671;
    private final static int MONEY_2020_USA_LIVE_ID = 3744;
    private final static int BLOOMBERG_LIVE_ID = 3914;
    private TextView profileEditDisabledMessageText1;
    private TextView profileEditDisabledMessageText2;
    private TextView profileEditDisabledMessageText3;
    private ViewGroup profileEditDisabledMessageContainer;


    private void checkIfMetadataExists() {
        // Only starts the metadata load; onMetadataLoaded decides whether the metadata row is
        // visible.
        OnboardingMetadataEndpoint.getOnboardingMetadata();
    }

    @Subscribe
    public void onMetadataLoaded(MetadataLoadedEvent event) {
        // Shows the metadata row when at least one cached metadata entry is active and hides it
        // otherwise.
        metadataContainer.setVisibility(hasActiveMetadata() ? View.VISIBLE : View.GONE);
    }

    private boolean hasActiveMetadata() {
        // An empty cache returns false; otherwise the loop returns true at the first active entry
        // and false when none is active.
        if (App.data.getCachedOnboardingMetadata().isEmpty()) {
            return false;
        }

        for (OnboardingMetadata metadata : App.data.getCachedOnboardingMetadata()) {
            if (metadata.isActive()) {
                return true;
            }
        }

        return false;
    }

    private void onChangeMetadataClick() {
        // Opens the onboarding flow limited to the metadata step, with contact sharing off;
        // nothing happens without a current container.
        if (App.data.getContainer() == null) {
            return;
        }

        Intent intent = new Intent(getContext(), OnboardingFlowActivity.class);
        intent.putExtra("ARGS_SHOW_METADATA_ONLY", true);
        intent.putExtra("ARGS_SHOW_CONTACT_SHARING", false);
        startActivity(intent);
    }
    //endregion

    //region Contact Sharing

    @Subscribe
    public void onContactSharingInforeceived(ContactSharingInfoReceivedEvent event) {
        // Stores the latest sharing info and redraws the row from it.
        contactSharingInfo = event.getContactSharingInfo();
        refreshContactSharingInfo();
    }

    @Subscribe
    public void onContactSharingSettingsReceived(ContactSharingSettingsReceivedEvent event) {
        // Keeps the options from the settings response, then requests the user's current sharing
        // info.
        contactSharingSettings = event.getContactSharingInfo()
                .getData()
                .getContactSharingContainer()
                .getContactSharingOptions();
        OnboardingMetadataEndpoint.getContactSharingInfo();
    }

    private void refreshContactSharingInfo() {
        // Row visibility: hidden for null info or the value "disabled", shown for anything else,
        // including a null sharing value.
        if (contactSharingInfo == null || "disabled".equals(contactSharingInfo.getContact_sharing())) {
            contactSharingContainer.setVisibility(View.GONE);
        } else {
            contactSharingContainer.setVisibility(View.VISIBLE);
        }

        if (contactSharingInfo == null || contactSharingInfo.getContact_sharing() == null) {
            return;
        }

        // Maps public, connection and private to their labels; any other value leaves the label's
        // text as it was.
        switch (contactSharingInfo.getContact_sharing()) {
            case "public":
                contactSharingValue.setText(App.data.getTranslation().sharingPublic);
                break;
            case "connection":
                contactSharingValue.setText(App.data.getTranslation().sharingConnections);
                break;
            case "private":
                contactSharingValue.setText(App.data.getTranslation().sharingPrivate);
                break;
        }
    }

    private void onContactSharingClick() {
        // Passes the stored settings and info to the sharing editor; either one may still be null
        // if its event has not arrived.
        ProfileContactSharingFragment fragment = new ProfileContactSharingFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARGS_CONTACT_SHARING_SETTINGS", contactSharingSettings);
        args.putSerializable("ARGS_CONTACT_SHARING_INFO", contactSharingInfo);
        getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
    }

    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        // After the user saves sharing changes, the container config is requested again, just as
        // setProfileInView does on each refresh.
        OnboardingMetadataEndpoint.getContainerConfig();
    }

    private void onQuestionButtonClicked() {
        // Shows the translated explanation in a balloon anchored to the question button.
        UIUtils.showBalloonPopup(App.data.getTranslation().contactDetailsExplanationMobile, questionButton, getContext(), 0.6f);
    }

    //endregion
}
