/*
 * Presents a social sign-in screen with Facebook and LinkedIn buttons and sends the user on once
 * the backend returns a signed-in user. onCreate wires the views, shows or hides each button from
 * Properties flags, fills in translated texts and then calls loadData, which asks the backend for
 * the current user when a token is already stored. Both login paths end the same way: store the
 * user in App, persist its access token under the "ACCESS_TOKEN" preference key, and replace this
 * screen with NRStartSwipingActivity. That preference key is also what getMe and
 * onSplashScreenOver test to decide whether a returning user goes straight to
 * MainFragmentActivity. The Facebook result comes back through onActivityResult, which must
 * forward it to the CallbackManager created in onCreate.
 */
package com.zenredor.NRwhitelabel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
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
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.UserLogged;

import io.branch.referral.Branch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The white label main activity. Used to handle user logins with social media
 */
public class NRWhiteLabelMainActivity extends BaseActivityNew {

    private static final String TAG = NRWhiteLabelMainActivity.class.getSimpleName();

    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private TextView mDiscretionTv;
    private Button mLinkedInButton;
    private ImageView bannerImage;
    private Button mFacebookButton;

    /**
     * Created in onCreate and fed every activity result in onActivityResult, so the
     * FacebookCallback registered on a button click only fires after that forwarding.
     */
    private CallbackManager fbCallbackManager;

    @Override
    protected void bindView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_label_social_media_connect_activity);

        // The SDK is initialized before the CallbackManager and any LoginManager use on this
        // screen.
        FacebookSdk.sdkInitialize(this);
        fbCallbackManager = CallbackManager.Factory.create();

        // map view
        mTitleTv = findViewById(R.id.title_tv);
        mDescriptionTv = findViewById(R.id.description_tv);
        mDiscretionTv = findViewById(R.id.discretion_tv);
        mLinkedInButton = findViewById(R.id.connect_linkedin_button);
        mFacebookButton = findViewById(R.id.connect_facebook_button);
        bannerImage = findViewById(R.id.banner);

        // linked in login
        mLinkedInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoginDialog();
            }
        });

        // facebook login
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress shown here is hidden by the cancel and error callbacks below, or
                // later by the login outcome.
                showProgress();

                // A cached, unexpired token skips the Facebook login UI and goes straight to the
                // backend exchange.
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
                    loginWithFb();
                }
                else {
                    // get Facebook callback
                    LoginManager fbLoginManager = LoginManager.getInstance();
                    fbLoginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                        /**
                         * A callback for Facebook
                         *
                         * @param loginResult with Facebook userdata
                         */
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // The raw token is also kept in App.data. loginWithFb itself reads
                            // AccessToken.getCurrentAccessToken(), which the Facebook SDK has set
                            // by the time onSuccess runs.
                            String token = loginResult.getAccessToken().getToken();
                            App.data.setFbToken(token);
                            App.getInstance().saveDataAsync();

                            loginWithFb();
                        }

                        @Override
                        public void onCancel() {
                            hideProgress();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            error.printStackTrace();
                            hideProgress();
                        }
                    });

                    // init Facebook login
                    fbLoginManager.logInWithReadPermissions(NRWhiteLabelMainActivity.this, null);
                }
            }
        });

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        // Each button is removed from the layout when its provider is turned off in Properties, so
        // a build can offer one provider, both or neither.
        if (!Properties.getInstance().getFacebookLoginEnabled()) {
            mFacebookButton.setVisibility(View.GONE);
        }

        if (!Properties.getInstance().getLinkedILoginEnabled()) {
            mLinkedInButton.setVisibility(View.GONE);
        }

        FontContainer.setFont(App.latoBold, mTitleTv);
        FontContainer.setFont(App.latoRegular, mDescriptionTv, mFacebookButton, mLinkedInButton);
        FontContainer.setFont(App.latoitalic, mDiscretionTv);

        setTranslatedStrings();

        // Runs last so that a user who already holds a token is sent on without tapping a button.
        loadData();
    }

    /**
     * Set dynamic content on screen according to translations
     */
    private void setTranslatedStrings() {
        // Each text uses the string under the key configured in Properties when that string is
        // non-empty, and falls back to a fixed translation field otherwise. For example, a title
        // key that maps to "" makes the title show whiteLabelSocialMediaConnectScreenTitle.
        if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeySocialLoginTitle()))) {
            mTitleTv.setText(App.data.getTranslation().whiteLabelSocialMediaConnectScreenTitle);
        }
        else {
            mTitleTv.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeySocialLoginTitle()));
        }

        if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeySocialLoginDescription()))) {
            String discretionText = App.data.getTranslation().whiteLabelSocialMediaConnectNoCompanyScreenDescription
                    .replace("[company_name]", getString(R.string.grip_event_name))
                    .replace("[event_name]", getString(R.string.grip_event_name));
            mDescriptionTv.setText(discretionText);
        }
        else {
            // Only the configured description gets "[app_name]" substituted. For example, "Join
            // [app_name] today" with APP_NAME "Foo" becomes "Join Foo today".
            String discretionText = App.data.getTranslation()
                    .getString(Properties.getInstance().getTranslationKeySocialLoginDescription())
                    .replace("[app_name]", Properties.getInstance().APP_NAME);
            mDescriptionTv.setText(discretionText);
        }

        if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeySocialLoginDisclaimer()))) {
            mDiscretionTv.setText(App.data.getTranslation().whiteLabelSocialMediaConnectScreenDiscretion);
        }
        else {
            mDiscretionTv.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeySocialLoginDisclaimer()));
        }

        mFacebookButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithFacebook);
        mLinkedInButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithLinkedIn);
    }

    /**
     * Set LinkedIn login dialog
     */
    private void startLoginDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Putting the dialog on the back stack lets the back button close it and return to this
        // screen.
        transaction.addToBackStack(null);
        final LinkedInDialogFragment mLinkedInDialogFragment = new LinkedInDialogFragment();
        Bundle args = new Bundle();
        // The LinkedIn fragment receives a null registration id through its arguments.
        args.putString("userRegistrationId", null);
        mLinkedInDialogFragment.setArguments(args);
        mLinkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {
            @Override
            public void onLoginSuccess(UserLogged userLinkedIn) {
                // A null user shows the error but leaves the dialog open. onLoginError, by
                // contrast, dismisses it before showing the error.
                if (userLinkedIn != null) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("$email", userLinkedIn.getEmail());
                        props.put("$name", userLinkedIn.getName());
                        props.put("$distinct_id", userLinkedIn.getId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Save user data
                    App.getInstance().setUser(userLinkedIn);
                    App.getInstance().saveDataAsync();
                    saveAccessToken(userLinkedIn.getAccessToken());

                    if (mLinkedInDialogFragment != null)
                        mLinkedInDialogFragment.dismiss();
                    goToStartSwipingActivity();
                }
                else {
                    showAndLogError("Error on LinkedIn login");
                }
            }

            @Override
            public void onLoginError() {
                mLinkedInDialogFragment.dismiss();
                showAndLogError("Error on LinkedIn login");
            }
        });
        mLinkedInDialogFragment.show(transaction, mLinkedInDialogFragment.getClass().getSimpleName());
    }

    /**
     * Call Facebook login API
     */
    private void loginWithFb() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns silently without a usable token, so the button and progress state are left as
        // they were.
        if (accessToken == null || accessToken.isExpired()) {
            return;
        }

        Double latitude = 0.0;
        Double longitude = 0.0;
        if (App.getInstance().getCurrentLocation() != null) {
            latitude = App.getInstance().getCurrentLocation().getLatitude();
            longitude = App.getInstance().getCurrentLocation().getLongitude();
        }

        // The button stays disabled while the request is in flight, so repeated taps cannot start
        // parallel exchanges. Both the response and failure callbacks enable it again.
        mFacebookButton.setEnabled(false);

        // The Facebook token is exchanged for this app's own user, which carries the access token
        // persisted below.
        RetrofitApi.getInstance().getApiInterface().postLoginFacebook(accessToken.getToken()).enqueue(new Callback<BaseModel<UserLogged>>() {

            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                mFacebookButton.setEnabled(true);

                if (response.isSuccessful()) {
                    final UserLogged user = response.body().data;
                    // An HTTP success whose body holds no user counts as a failed login, and no
                    // navigation happens.
                    if (user == null) {
                        showAndLogError("Error on post Facebook token. Success = false");
                    }
                    else {
                        App.getInstance().setUser(user);
                        App.getInstance().saveDataAsync();

                        saveAccessToken(user.getAccessToken());

                        goToStartSwipingActivity();
                    }
                }
                else {
                    showAndLogError("Error on post Facebook token");
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable error) {
                showAndLogError("Failure on post Facebook token");

                if (mFacebookButton != null) {
                    mFacebookButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Save access token in shared prefs
     */
    public void saveAccessToken(String accessToken) {
        SharedPreferences.Editor sharedPrefsEditor = App.getInstance().getSharedPrefs().edit();
        sharedPrefsEditor.putString("ACCESS_TOKEN", accessToken);
        sharedPrefsEditor.commit();
    }

    /**
     * Decide if the given package is installed or not
     *
     * @param uri name of the package
     * @param context current context
     * @return true if it is installed; false otherwise
     */
    private boolean isPackageInstalled(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when no package has this name, and that
            // exception is what produces false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Calling finish() after CLEAR_TOP removes this screen, so back from the next screen does not
     * return to login.
     */
    private void goToStartSwipingActivity() {
        Intent intent = new Intent(this, NRStartSwipingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both buttons are disabled before the result is forwarded. The Facebook path enables its
        // button again when the backend exchange answers.
        mLinkedInButton.setEnabled(false);
        mFacebookButton.setEnabled(false);

        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs from getMe's onNext after the fetched user has been stored. It navigates when the
     * signed-in user has an access token or the preference key exists, and otherwise leaves the
     * user on this screen.
     */
    public void onSplashScreenOver() {
        hideProgress();

        if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser()
                .getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))
            goToMainFragmentActivity();
    }

    public void goToMainFragmentActivity() {
        // The extras and data of the current intent are passed on, so a deep link that opened this
        // screen reaches MainFragmentActivity. onNewIntent keeps getIntent() pointing at the
        // latest launch.
        Intent intent = new Intent(getBaseContext(), MainFragmentActivity.class)
                .putExtras(getIntent())
                .setData(getIntent().getData())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    public void loadData() {
        getMe();
    }

    /**
     * Get me request
     */
    private int getMe() {
        if (!((App.getInstance().hasUser() && App.getInstance().getSignedInUser()
                .getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))) {
            return 401;
        }

        showProgress();

        RetrofitApi.getInstance().getApiInterface().getMe()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseModel<UserLogged>>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext on a normal finish, so progress is hidden
                        // here even when onSplashScreenOver does not navigate.
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable error) {
                        hideProgress();
                        showAndLogError(error);
                    }

                    @Override
                    public void onNext(BaseModel<UserLogged> response) {
                        // The user is stored before onSplashScreenOver runs, because that method
                        // reads the signed-in user's token to decide whether to navigate.
                        App.getInstance().setUser(response.data);
                        App.getInstance().saveDataAsync();
                        onSplashScreenOver();
                    }
                });

        return 200;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // On every resume, this logs the Base64 SHA-1 digest of each signing certificate of
            // the "com.zenredor" package. MessageDigest "SHA" is SHA-1.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.zenredor",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        // When Branch reports an automatic deep-link launch, the referring parameters are logged
        // with an indent of 3. getString throws JSONException when "auto_deeplink_key_1" is
        // absent, and that exception is caught and printed.
        if (Branch.isAutoDeepLinkLaunch(this)) {
            try {
                Log.w(TAG, "Launched by Branch\n" + Branch.getInstance().getLatestReferringParams().toString(3));
                Log.w(TAG, "Launched by Branch on auto deep linking!\n" + Branch.getInstance().getLatestReferringParams().getString("auto_deeplink_key_1"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "Launched by normal application flow");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, such as the one in
        // goToMainFragmentActivity, see this newer launch's extras and data.
        this.setIntent(intent);
    }
}
