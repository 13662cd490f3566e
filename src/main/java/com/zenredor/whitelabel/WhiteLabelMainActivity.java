/*
 * Shows a login screen that takes a badge code, and optionally an email, and logs the user in,
 * sending them on to MainFragmentActivity. At creation, loadData asks the server for the current
 * user if a token is already known. If there is no network, it falls back to the locally held
 * user. A login posts the badge code and email. The returned user's access token and registration
 * id are then sent in a second skip call, and only that call's result is stored as the signed-in
 * user. In onStart, a Branch session reads a CommunityProfile deep-link parameter and broadcasts
 * OPEN_REFERRAL_DIALOG for positive values.
 */
package com.zenredor.whitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostRefidAndEmail;
import com.zenredor.util.retrofit.postmodels.PostSkip;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WhiteLabelMainActivity extends BaseActivityNew {
    private static final String TAG = WhiteLabelMainActivity.class.getSimpleName();
    private TextView title;
    private TextView description;
    private TextView sponsorText;
    private TextView badgeRecoveryButton;
    private EditText badgeId;
    private EditText email;
    private TextView errorText;
    private Button loginButton;
    private ImageView sponsorImage;
    private ImageView bannerImage;
    /**
     * Stays -1 until a Branch link supplies CommunityProfile, and only values above zero are
     * passed on to the App and broadcast.
     */
    private int branchCommunityProfile = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_label_main_activity);
        FacebookSdk.sdkInitialize(this);
        // The view fields are assigned only in bindView, so they must already be bound here. A
        // hidden email field still sends its text with the login request, which is empty after
        // trim.
        if(Properties.getInstance().getEmailILoginEnabled()){
            email.setVisibility(View.VISIBLE);
        }else{
            email.setVisibility(View.GONE);
        }
        // The banner is left untouched when no URL is configured.
        if(!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())){
            GlideUtils.loadImage(bannerImage,Properties.getInstance().getBannerUrl(),App.IMAGE_TRANSFORM_TYPE.NONE,false);
        }
        Properties.getInstance().getMixpanelKey();
        try {
            JSONObject props = new JSONObject();
            props.put("GripAppId", Properties.getInstance().APP_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        errorText.setVisibility(View.INVISIBLE);
        // A remote sponsor logo URL takes precedence. Without one, the string resource
        // grip_has_sponsor_banner set to "false" hides both the logo and its label, and any other
        // value loads the bundled drawable.
        if (TextUtils.isEmpty(Properties.getInstance().getSponsorLogoUrl())) {
            if (getResources().getString(R.string.grip_has_sponsor_banner).equalsIgnoreCase("false")) {
                sponsorImage.setVisibility(View.GONE);
                sponsorText.setVisibility(View.GONE);
            } else {
                GlideUtils.loadImage(sponsorImage, R.drawable.image_sponsor, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        } else {
            GlideUtils.loadImage(sponsorImage, Properties.getInstance().getSponsorLogoUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
        // Sets the initial button state, which is disabled while the badge field starts empty.
        showHideLoginBtn();
        FontContainer.setFont(App.latoBold, title, loginButton,badgeRecoveryButton);
        FontContainer.setFont(App.latoRegular, description, errorText, badgeId, sponsorText);
        // Every edit hides the previous error and re-evaluates whether login is allowed.
        badgeId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.INVISIBLE);
                showHideLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Translations are applied after fonts so hints and labels come from App.data rather than
        // the layout.
        setTranslatedStrings();
        disableClipboard(email);
        disableClipboard(badgeId);
        loadData();
    }

    private void setTranslatedStrings(){
        // Each text uses the translation when present and falls back to a string resource when the
        // translated value is empty or null.
        if(TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()))){
         title.setText(getResources().getString(R.string.grip_login_header));
        }else{
         title.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()));
        }
        if(TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()))){
          // The resource fallback substitutes the placeholder [community_name], while the
          // translated text substitutes [app_name]. Both are replaced with APP_NAME.
          description.setText(getResources().getString(R.string.grip_login_description).replace("[community_name]",Properties.getInstance().APP_NAME));
        }else{
          description.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()).replace("[app_name]",Properties.getInstance().APP_NAME));
        }
        // The error message depends on the login mode: a general login error with email login, and
        // an invalid-code message otherwise.
        if(Properties.getInstance().getEmailILoginEnabled()){
            errorText.setText(App.data.getTranslation().loginErrorGeneral);
        }else{
            errorText.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreenInvalidCode);
        }
        badgeId.setHint(App.data.getTranslation().whiteLabelBadgeIdLandingScreenCodeTextHint);
        loginButton.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreeLoginButton);
        email.setHint(App.data.getTranslation().whiteLabelBadgeIdLandingScreenEmailHint);
        sponsorText.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreenSponsorLabel);
        // The sponsor label is made invisible regardless of which sponsor image branch ran in
        // onCreate.
        sponsorText.setVisibility(View.INVISIBLE);
        // Only the press-here part is underlined. For example, "Lost your code? " plus "Press
        // here" gives a 26-character string whose span runs from 16 to 26. indexOf finds the first
        // occurrence, so the underline falls on an earlier copy if the prefix contains the same
        // text.
        String btnText = App.data.getTranslation().loginBadgeIdRetrieveLinkPressHere;
        String links = App.data.getTranslation().loginBadgeIdRetrieveLink + btnText;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(links);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableStringBuilder.setSpan(underlineSpan, links.indexOf(btnText),
                links.indexOf(btnText) + btnText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        badgeRecoveryButton.setText(spannableStringBuilder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Branch init
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked before showing up.
                    try {
                        Log.i(TAG, "Branch - onInitFinished: " + referringParams.toString(3));
                        if (referringParams.has("CommunityProfile")) {
                            // A non-numeric value throws NumberFormatException, which is caught
                            // below, so the field keeps its previous value. For example, "42" sets
                            // firstCommunityToOpen to 42 and sends the broadcast, while "0" is
                            // stored but neither forwarded nor broadcast.
                            branchCommunityProfile = Integer.parseInt(referringParams.getString("CommunityProfile"));
                            // creating the Broadcast
                            if (branchCommunityProfile > 0) {
                                App.getInstance().firstCommunityToOpen = branchCommunityProfile;
                                Intent branchIntent = new Intent("OPEN_REFERRAL_DIALOG");
                                LocalBroadcastManager.getInstance(WhiteLabelMainActivity.this).sendBroadcast(branchIntent);
                            }
                            // This logs the App value, which may have come from an earlier link
                            // when the parsed value was not positive.
                            Log.i(TAG, "CommunityProfile: " + App.getInstance().firstCommunityToOpen);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        Log.w("Branch", String.valueOf(e.getMessage()));
                    }
                } else {
                    Log.e("Branch", String.valueOf(error.getMessage()));
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs how the activity was launched and changes no state.
        if (Branch.isAutoDeepLinkLaunch(this)) {
            try {
                Log.w(TAG, "Launched by Branch" + "\n" + Branch.getInstance().getLatestReferringParams().toString(3));
                Log.w(TAG, "Launched by Branch on auto deep linking!" + "\n" + Branch.getInstance().getLatestReferringParams().getString("auto_deeplink_key_1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Launched by normal application flow");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Greys out and disables the button first, so repeated taps cannot start a second request
     * while one is in flight. The badge text is sent untrimmed, and the email is trimmed.
     */
    private void loginClick(View view) {
        loginButton.setTextColor(getResources().getColor(R.color.text_grey));
        loginButton.setEnabled(false);
        hideKeyboard();
        showProgress();
        // Clears any stored token before the request.
        App.getInstance().clearToken();
        RetrofitApi.getInstance().getApiInterface().postRefidAndEmail(App.data.getGripToken(), new PostRefidAndEmail(badgeId.getText().toString(),email.getText().toString().trim()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseModel<UserLogged>>() {
                    @Override
                    public void onCompleted() {
                        // The button is re-enabled here but progress is not hidden, because the
                        // skip callback in onNext either navigates away or hides the progress
                        // itself.
                        if (loginButton != null) {
                            loginButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            loginButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure restores the button and hides progress, and showAndLogError
                        // reports the problem to the user.
                        hideProgress();
                        showAndLogError(e);
                        loginButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        loginButton.setEnabled(true);
                    }

                    @Override
                    public void onNext(BaseModel<UserLogged> userLogged) {
                        // The login response supplies the access token and registration id for the
                        // follow-up skip call. That call's body, not this one, becomes the
                        // signed-in user.
                        UserLogged result = userLogged.data;

                        Log.d(TAG, "result: " + result.getName());

                        RetrofitApi.getInstance().getApiInterface().postSkip(result.getAccessToken(), new PostSkip(result.getRegistrationId()))
                                .enqueue(new Callback<BaseModel<UserLogged>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                                        // An unsuccessful HTTP status stops here with only
                                        // progress hidden, and nothing is stored.
                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            Log.e(TAG, "On skip error");
                                            hideProgress();
                                            return;
                                        }
                                        // The user is set in memory, saved asynchronously, and the
                                        // screen is left.
                                        App.getInstance().setUser(response.body().data);
                                        App.getInstance().saveDataAsync();
                                        goToMainFragmentActivity();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                                        Log.e(TAG, "On skip error");
                                        hideProgress();
                                    }
                                });
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes goToMainFragmentActivity forward the newest extras and data
        // rather than the original launch intent.
        setIntent(intent);
    }

    private void showHideLoginBtn() {
        // Any character counts, including whitespace, so a single space enables the button.
        if (badgeId.getText().length() > 0) {
            loginButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            loginButton.setEnabled(true);
        } else {
            loginButton.setTextColor(getResources().getColor(R.color.text_grey));
            loginButton.setEnabled(false);
        }
    }

    public void loadData() {
        getMe();
    }

    /**
     * A fetch happens only when there is an in-memory user with a token or an ACCESS_TOKEN entry
     * in shared preferences. The method returns 200 once the request is started and 401 when
     * nothing was sent. These are local codes, not the server's response.
     */
    private int getMe() {
        if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            showProgress();
            RetrofitApi.getInstance().getApiInterface().getMe()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseModel<UserLogged>>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only a missing connection triggers the offline path, and every other
                            // error is shown to the user.
                            if (e instanceof NoInternetException) {
                                doOfflineLogin();
                            } else {
                                hideProgress();
                                showAndLogError(e);
                            }
                        }

                        @Override
                        public void onNext(BaseModel<UserLogged> userLogged) {
                            UserLogged result = userLogged.data;
                            App.getInstance().setUser(result);
                            // The same token check is repeated after setUser, since the fetched
                            // user replaces the previous one and may lack a token.
                            if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
                                goToMainFragmentActivity();
                            }
                        }
                    });
            return 200;
        }
        return 401;
    }

    private void doOfflineLogin() {
        // This check is stricter than the one in getMe: an in-memory user is always required. With
        // only a stored ACCESS_TOKEN and no user, progress is hidden and the login form stays
        // visible.
        if (App.getInstance().hasUser() && (App.getInstance().getSignedInUser().getAccessToken() != null || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))) {
            goToMainFragmentActivity();
        } else {
            hideProgress();
        }
    }

    public void goToMainFragmentActivity() {
        // Carries over the current intent's extras and data URI so deep-link information reaches
        // the main screen. finish() removes this screen from the back stack.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public void goToBadgeRetrievalActivity() {
        startActivity(new Intent(getBaseContext(), BadgeRetrievalActivity.class));
    }

    /**
     * Uses the same token condition as getMe. When it holds, the form is hidden and progress shown
     * on the UI thread, so the method can be called from any thread.
     */
    private void hideLoginShowAnimation() {
        if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    title.setVisibility(View.INVISIBLE);
                    description.setVisibility(View.INVISIBLE);
                    badgeId.setVisibility(View.INVISIBLE);
                    email.setVisibility(View.INVISIBLE);
                    loginButton.setVisibility(View.INVISIBLE);
                    badgeRecoveryButton.setVisibility(View.INVISIBLE);
                    showProgress();
                }
            });
        }
    }

    /**
     * The recovery link opens a separate activity without finishing this one, so Back returns
     * here.
     */
    public void badgeRecoveryClick(View view) {
        goToBadgeRetrievalActivity();
    }

    @Override
    protected void bindView() {
        // Assigns every view field used elsewhere in the class, so the layout must define all of
        // these ids.
        title = findViewById(R.id.title_tv);
        description = findViewById(R.id.description_tv);
        errorText = findViewById(R.id.error_tv);
        sponsorText = findViewById(R.id.sponsor_tv);
        badgeRecoveryButton = findViewById(R.id.badge_retrieve_button);
        loginButton = findViewById(R.id.toolbar_login_button);
        badgeId = findViewById(R.id.badge_id_et);
        email = findViewById(R.id.email_et);
        sponsorImage = findViewById(R.id.sponsor_iv);
        bannerImage = findViewById(R.id.banner);

        // Login is wired in code, and badgeRecoveryClick has the View-parameter shape used for a
        // layout onClick handler.
        loginButton.setOnClickListener(this::loginClick);
    }
}
