/*
 * Lets a newly registered user link a Facebook or LinkedIn account, or skip that step, and then
 * routes them into the app. Each successful path stores the returned UserLogged in App and calls
 * loginCompleteNowNextStep. That method refreshes matches and the joined container, then hands off
 * to goToStartSwipingActivity. goToStartSwipingActivity loads tutorial cards and either opens
 * MainFragmentActivity directly or first joins the community in mCommunityId through
 * startWithTutorial and joinContainer. The Facebook path needs onActivityResult to feed the shared
 * CallbackManager, and every asynchronous callback shares the progress indicator and the buttons'
 * enabled state.
 */
package com.zenredor.whitelabel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ErrorMessageEvent;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostRegistrationId;
import com.zenredor.util.retrofit.postmodels.PostSkip;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SocialMediaConnectActivity extends BaseActivityNew {

    public static final String TAG = SocialMediaConnectActivity.class.getName();

    /**
     * Copied from the temporary user's current container in onCreate; startWithTutorial and
     * joinContainer send join requests for this id.
     */
    private int mCommunityId;
    private String mCompanyName;
    private String mUserName;
    private String mCommunityName;
    /**
     * Registration id of the temporary user, passed to the LinkedIn dialog as its only argument.
     */
    private String mUserRegistrationId;

    private TextView title;
    private TextView description;
    private TextView discretion;
    private Button skipButton;
    private Button linkedinButton;
    private Button facebookButton;
    private ImageView bannerImage;

    /**
     * Temporary user read from App in onCreate; it stays null when none exists, which is why
     * setTranslatedStrings checks it before reading the name.
     */
    private UserLogged user;
    /**
     * Created in onCreate and fed by onActivityResult, so the Facebook callback registered in
     * onFacebookClick fires only after the login screen returns its result here.
     */
    private CallbackManager fbCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // The screen is built around the temporary user, and without one the activity finishes.
        // finish only schedules the end, so the rest of onCreate still runs with these fields at
        // their defaults.
        if (App.getInstance().getTempUser() != null) {
            user = App.getInstance().getTempUser();
            mCommunityId = user.getCurrentContainerId();
            mUserRegistrationId = user.getRegistrationId();
            mUserName = user.getName();
            mCompanyName = user.getCompanyName();
            mCommunityName = "";
        } else {
            finish();
        }

        // Both layouts are read in bindView with the same view ids, so each must contain all seven
        // of them.
        if (Properties.getInstance().IS_APP_WHITE_LABEL) {
            setContentView(R.layout.white_label_social_media_connect_activity);
        } else {
            setContentView(R.layout.activity_grip_social_login);
        }
        fbCallbackManager = CallbackManager.Factory.create();

        // Skip is hidden only when the app is white-label and skipping is turned off; a build that
        // isn't white-label always shows it. skipButton is one of the fields assigned in bindView.
        if (!Properties.getInstance().getSocialLoginSkipEnabled() && Properties.getInstance().IS_APP_WHITE_LABEL) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
        }
        // Each social button keeps its layout visibility unless its login is disabled in
        // Properties.
        if (!Properties.getInstance().getFacebookLoginEnabled()) {
            facebookButton.setVisibility(View.GONE);
        }
        if (!Properties.getInstance().getLinkedILoginEnabled()) {
            linkedinButton.setVisibility(View.GONE);
        }
        // The banner is loaded only for a non-empty URL; otherwise the view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        FontContainer.setFont(App.latoBold, title, skipButton);
        FontContainer.setFont(App.latoRegular, description, facebookButton, linkedinButton);
        FontContainer.setFont(App.latoitalic, discretion);

        setTranslatedStrings();
    }

    /**
     * Fills every label from the loaded translation bundle. Placeholders are swapped with plain
     * String.replace, so a title template "Hi [name]" with the name Ana becomes "Hi Ana". Builds
     * that aren't white-label use the generic social-login title and description instead.
     */
    private void setTranslatedStrings() {
        if (Properties.getInstance().IS_APP_WHITE_LABEL && user != null && user.getName() != null) {
            title.setText(App.data.getTranslation().whiteLabelSocialMediaConnectScreenTitle
                    .replace("[name]", user.getName()));
        } else {
            title.setText(App.data.getTranslation().gripLoginSocialTitle);
        }
        if (Properties.getInstance().IS_APP_WHITE_LABEL) {
            // [company_name] falls back to the event name string resource when the user has no
            // company; [event_name] always uses that resource.
            description.setText(App.data.getTranslation().whiteLabelSocialMediaConnectScreenDescription
                    .replace("[company_name]", mCompanyName != null ? mCompanyName : getString(R.string.grip_event_name))
                    .replace("[event_name]", getString(R.string.grip_event_name)));
        } else {
            description.setText(App.data.getTranslation().gripLoginSocialDescription);
        }
        discretion.setText(App.data.getTranslation().whiteLabelSocialMediaConnectScreenDiscretion);
        facebookButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithFacebook);
        linkedinButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithLinkedIn);
        skipButton.setText(App.data.getTranslation().apptourSkip);
        EventBus.getDefault().post(new ErrorMessageEvent("asdasdsa"));
    }

    /**
     * Looks up the views and wires the three buttons. onCreate, setTranslatedStrings and every
     * callback below read the fields assigned here.
     */
    @Override
    protected void bindView() {
        title = findViewById(R.id.title_tv);
        description = findViewById(R.id.description_tv);
        discretion = findViewById(R.id.discretion_tv);
        skipButton = findViewById(R.id.skip_tv);
        linkedinButton = findViewById(R.id.connect_linkedin_button);
        facebookButton = findViewById(R.id.connect_facebook_button);
        bannerImage = findViewById(R.id.banner);

        linkedinButton.setOnClickListener(view -> onLinkedInClick(view));
        facebookButton.setOnClickListener(view -> onFacebookClick(view));
        skipButton.setOnClickListener(view -> onSkipClick(view));
    }

    /**
     * The whole LinkedIn login runs inside the dialog opened by startLoginDialog.
     */
    private void onLinkedInClick(View view) {

        startLoginDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * A still-valid Facebook token goes straight to loginWithFb. Otherwise the login callback is
     * registered and the Facebook login flow starts, and its result comes back through
     * onActivityResult. The progress indicator turned on here is turned off again by the cancel,
     * error and server-failure branches.
     */
    private void onFacebookClick(View view) {
        setProgressVisible(true);

        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            LoginManager manager = LoginManager.getInstance();
            manager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The new token is stored in App data and saved before loginWithFb runs, but
                    // loginWithFb reads the SDK's current token rather than this value.
                    String token = loginResult.getAccessToken().getToken();
                    App.data.setFbToken(token);
                    App.getInstance().saveDataAsync();
                    loginWithFb();
                }

                @Override
                public void onCancel() {
                    // Cancel re-enables both buttons, which onActivityResult disabled before
                    // dispatching the result.
                    setProgressVisible(false);
                    linkedinButton.setEnabled(true);
                    facebookButton.setEnabled(true);
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    setProgressVisible(false);
                    linkedinButton.setEnabled(true);
                    facebookButton.setEnabled(true);
                    showAndLogError(App.data.getTranslation().gripErrorSocialMedia);
                }
            });
            manager.logInWithReadPermissions(this, null);
        } else {
            loginWithFb();
        }
    }

    /**
     * Tells the server the user skipped social login. The skip button is hidden while the request
     * is pending so it can't be sent twice, and it comes back on a rejected reply or a network
     * failure.
     */
    private void onSkipClick(View view) {
        setProgressVisible(true);
        toggleSkip(false);

        // The token argument is null when App already holds a logged-in user and is the temporary
        // user's token otherwise. The registration id always comes from the temporary user, so
        // that user must be non-null here.
        RetrofitApi.getInstance().getApiInterface()
                .postSkip(App.data.getUser() != null ? null : App.getInstance().getTempUser().getAccessToken(),
                        new PostSkip(App.getInstance().getTempUser().getRegistrationId())).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    Log.e(TAG, "On skip error");
                    setProgressVisible(false);
                    toggleSkip(true);
                    return;
                } else {
                    // On success the server's user replaces App's user and is saved asynchronously
                    // before the shared next step begins.
                    App.getInstance().setUser(response.body().data);
                    App.getInstance().saveDataAsync();
                }
                loginCompleteNowNextStep();
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                Log.e(TAG, "On skip error");
                setProgressVisible(false);
                toggleSkip(true);
            }
        });
    }

    /**
     * The null check covers calls made before bindView has assigned the button.
     */
    private void toggleSkip(boolean shown) {
        if (skipButton == null) {
            return;
        }

        if (shown) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the LinkedIn dialog on the back stack and passes the registration id under the key
     * userRegistrationId. On success the returned user becomes the app user, its token is written
     * to preferences, the dialog is dismissed and the shared next-step flow starts. A null user
     * goes to ErrorHandler, and a login error shows the social-media error text.
     */
    private void startLoginDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        final LinkedInDialogFragment mLinkedInDialogFragment = new LinkedInDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userRegistrationId", mUserRegistrationId);
        mLinkedInDialogFragment.setArguments(bundle);
        mLinkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {
            @Override
            public void onLoginSuccess(UserLogged modelUser) {
                if (modelUser != null) {
                    try {
                        // Any exception while building this object is only printed and does not
                        // stop the login steps below.
                        JSONObject superProperties = new JSONObject();
                        superProperties.put("$email", modelUser.getEmail());
                        superProperties.put("$name", modelUser.getName());
                        superProperties.put("$distinct_id", modelUser.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    App.getInstance().setUser(modelUser);
                    App.getInstance().saveDataAsync();
                    saveAccessToken(modelUser.getAccessToken());
                    if (mLinkedInDialogFragment != null) mLinkedInDialogFragment.dismiss();
                    loginCompleteNowNextStep();
                } else {
                    ErrorHandler.onError(SocialMediaConnectActivity.this, false, null);
                }
            }

            @Override
            public void onLoginError() {
                showAndLogError(App.data.getTranslation().gripErrorSocialMedia);
            }
        });
        mLinkedInDialogFragment.show(ft, mLinkedInDialogFragment.getClass().getSimpleName());
    }

    /**
     * Exchanges the SDK's current Facebook token for an app user and sends the temporary user's
     * registration id along. Without a valid token nothing is sent. A missing body or data goes to
     * ErrorHandler. A non-2xx reply also hides progress and re-enables both buttons, while a
     * network failure hides progress and re-enables only the Facebook button.
     */
    private void loginWithFb() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            // The button stays disabled while the request is in flight so a second tap can't
            // submit again.
            facebookButton.setEnabled(false);
            Call<BaseModel<UserLogged>> call = RetrofitApi.getInstance().getApiInterface().postLoginFacebookWithRegId(accessToken.getToken(), new PostRegistrationId(App.getInstance().tempUser.getRegistrationId()));
            call.enqueue(new Callback<BaseModel<UserLogged>>() {
                @Override
                public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                    if (response.isSuccessful()) {
                        if (response.body() == null || response.body().data == null) {
                            ErrorHandler.onError(SocialMediaConnectActivity.this, false, null);
                            return;
                        } else {
                            App.getInstance().setUser((response.body().data));
                            App.getInstance().saveDataAsync();
                            saveAccessToken(response.body().data.getAccessToken());
                            loginCompleteNowNextStep();
                            if (facebookButton != null) facebookButton.setEnabled(true);
                        }
                    } else {
                        Log.e(TAG, response.message());
                        ErrorHandler.onError(SocialMediaConnectActivity.this, false, null);
                        setProgressVisible(false);
                        if (linkedinButton != null) linkedinButton.setEnabled(true);
                        if (facebookButton != null) facebookButton.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                    Log.e(TAG, String.valueOf(t.getMessage()));
                    ErrorHandler.onError(SocialMediaConnectActivity.this, false, null);
                    setProgressVisible(false);
                    if (facebookButton != null) facebookButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Stores the token under ACCESS_TOKEN with commit, which writes synchronously on the calling
     * thread before returning.
     */
    public void saveAccessToken(String value) {
        SharedPreferences preferences = App.getInstance().getSharedPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ACCESS_TOKEN", value);
        editor.commit();
    }

    /**
     * Runs after any successful login or skip and sends two requests in parallel. The first
     * replaces the stored match list, and the second reads the joined container and moves on
     * whatever the outcome. Only the second drives navigation, so the match refresh may finish
     * after this activity has moved on. Both requests need App.data.getUser() to be non-null.
     */
    private void loginCompleteNowNextStep() {
        RetrofitApi.getInstance().getApiInterface()
                .getMatches2(App.data.getUser().getCurrentContainerId())
                .enqueue(new Callback<BaseThingCardModel>() {
                    @Override
                    public void onResponse(Call<BaseThingCardModel> call, retrofit2.Response<BaseThingCardModel> response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            return;
                        }
                        // Clear then addAll replaces the list rather than appending; a rejected
                        // reply returns early and leaves the old matches as they were.
                        App.data.getUserMatches().clear();
                        App.data.getUserMatches().addAll(response.body().data);
                        App.getInstance().saveDataAsync();
                    }

                    @Override
                    public void onFailure(Call<BaseThingCardModel> call, Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                    }
                });
        RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.data.getUser().getCurrentContainerId()).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, retrofit2.Response<BaseModel<Container>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                }
                // Navigation continues even when the container request is rejected or fails, so
                // the user is never stuck on this screen.
                goToStartSwipingActivity();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                goToStartSwipingActivity();
            }
        });
    }

    /**
     * Returns true when PackageManager finds the package name and false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetches tutorial cards on a new background thread and handles the result on the main thread.
     * A null, data-less or empty list goes straight to MainFragmentActivity, and so does any
     * error. A non-empty list goes through startWithTutorial, which joins the community first.
     */
    private void goToStartSwipingActivity() {
        Log.i(TAG, "goToStartSwipingActivity");
        RetrofitApi.getInstance().getApiInterface().getTutorialCards()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<TutorialCards>>() {
                    // onNext or onError decides where to go, so completion needs no action.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        goToMainFragmentActivity();
                    }

                    @Override
                    public void onNext(BaseArrayModel<TutorialCards> baseModel) {
                        if (baseModel == null || baseModel.data == null || baseModel.data.size() == 0) {
                            goToMainFragmentActivity();
                        } else {
                            startWithTutorial();
                        }
                    }
                });
    }

    /**
     * Opens the main screen with this activity's extras and data URI copied over.
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainFragmentActivity in the task and clears
     * the activities above it, and then this screen finishes.
     */
    public void goToMainFragmentActivity() {
        startActivity(
                new Intent(getBaseContext(), MainFragmentActivity.class)
                        .putExtras(getIntent())
                        .setData(getIntent().getData())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Reads the joined state of mCommunityId, then sends a join request whatever that reply says.
     * A rejected or failed join falls back to joinContainer. A successful one opens the main
     * screen and records the returned container in App data, making it the only swipe-enabled
     * community and setting SwipeFragment's filter and card-stack change flags.
     */
    public void startWithTutorial() {
        Log.i(TAG, "startWithTutorial");
        RetrofitApi.getInstance().getApiInterface().getContainerJoined(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, retrofit2.Response<BaseModel<Container>> response) {
                RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, retrofit2.Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()) {
                            joinContainer();
                            Log.e(TAG, response.message());
                        } else {
                            startActivity(
                                    new Intent(getBaseContext(), MainFragmentActivity.class)
                                            .putExtras(getIntent())
                                            .setData(getIntent().getData())
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                            if (!response.isSuccessful()) {
                                Log.e(TAG, response.message());
                                return;
                            }
                            // Only a non-null container is recorded. Calling disableAllSwipables
                            // before enableSwipeById leaves this community as the single
                            // swipe-enabled one.
                            if (response.body().data != null) {
                                App.data.getUserJoinedContainers().add(response.body().data);
                                App.data.getUserCommunities().disableAllSwipables();
                                App.data.getUserCommunities().enableSwipeById(response.body().data.getId(),true);
                                App.data.setContainer(response.body().data);
                                SwipeFragment.getInstance().communityFilterChanged = true;
                                SwipeFragment.getInstance().cardStackChanged = true;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                        // A transport failure on the join gets the same fallback as a rejected
                        // reply.
                        joinContainer();
                    }
                });
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                joinContainer();
            }
        });
    }

    /**
     * Sends the join request once more and opens the main screen whether it succeeds, is rejected
     * or fails, so this path always ends on the main screen.
     */
    private void joinContainer() {
        RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, retrofit2.Response<BaseModel<Container>> response) {
                startActivity(
                        new Intent(getBaseContext(), MainFragmentActivity.class)
                                .putExtras(getIntent())
                                .setData(getIntent().getData())
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                startActivity(
                        new Intent(getBaseContext(), MainFragmentActivity.class)
                                .putExtras(getIntent())
                                .setData(getIntent().getData())
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }

    /**
     * Disables both login buttons, then hands the result to the Facebook CallbackManager, which
     * calls the callback registered in onFacebookClick. The cancel and error branches there
     * re-enable the buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        linkedinButton.setEnabled(false);
        facebookButton.setEnabled(false);
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wraps showProgress and hideProgress in runOnUiThread so callers on any thread can toggle the
     * indicator.
     */
    private void setProgressVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    showProgress();
                } else {
                    hideProgress();
                }
            }
        });
    }
}
