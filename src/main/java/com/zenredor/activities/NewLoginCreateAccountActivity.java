/*
 * Lets a user whose badge was verified create an account with email and password, then logs in and
 * moves to the main screen. onCreate reads the badge ID and email passed by the badge screen and
 * prefills the email. Text watchers enable the create button only for a valid email and a password
 * of at least six characters. Submitting calls NewLoginEndpoint.createAccount, and its
 * AccountCreatedEvent triggers a login with the same email and password. CurrentUserReturned
 * stores the user and, after a short success view, opens MainFragmentActivity. The remaining
 * Retrofit and RxJava methods chain container, match and tutorial requests that each end by
 * opening MainFragmentActivity.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.newlogin.AccountCreatedEvent;
import com.zenredor.eventbus.newlogin.AccountNotFoundEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.UserLogged;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewLoginCreateAccountActivity extends NewLoginBaseActivity {

    public static final String ARGS_BADGE_ID = "ARGS_BADGE_ID";

    private ImageView bannerImage;

    private TextView successText;

    private TextView createAccountButton;

    private TextView errorText;

    private TextView errorPasswordText;

    private EditText passwordEdit;

    private EditText emailEdit;

    private TextView hintText;

    private TextView emailDescriptionText;

    private TextView passwordDescriptionText;

    private View loginSuccessView;

    /**
     * Badge ID from the previous screen, sent along with createAccount.
     */
    private String enteredBadgeId;

    private String enteredEmail;

    /**
     * Kept from the create request so the follow-up login after AccountCreatedEvent can reuse it.
     */
    private String enteredPassword;

    /**
     * Container ID of the logged-in user, set only in onLoginOk and 0 until then.
     * startWithTutorial and joinContainer send it to the server.
     */
    private long mCommunityId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // If extras exist but a key is missing, the value becomes "Unknown". An "Unknown"
            // email fails the address pattern, so the create button stays disabled until the user
            // types a real one. Without extras both fields stay null.
            enteredBadgeId = bundle.getString(ARGS_BADGE_ID, "Unknown");
            enteredEmail = bundle.getString("ARGS_ENTERED_EMAIL", "Unknown");
        }

        setContentView(R.layout.activity_new_login_create_account);

        FontContainer.setFont(App.latoBold, successText, hintText, createAccountButton);
        FontContainer.setFont(App.latoRegular, emailEdit, passwordEdit, errorText, emailDescriptionText, passwordDescriptionText);

        successText.setText(App.data.getTranslation().newLoginCreateAccountSuccess);
        hintText.setText(App.data.getTranslation().loginCreateAccountBelow);
        createAccountButton.setText(App.data.getTranslation().loginCreateAccount);
        errorText.setText(App.data.getTranslation().loginEmailBadgeComboError);
        emailDescriptionText.setText(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);
        passwordDescriptionText.setText(App.data.getTranslation().newLoginCreateAccountPasswordHint);
        errorPasswordText.setText(App.data.getTranslation().passwordLength);
        passwordEdit.setHint(App.data.getTranslation().loginSSOPassword);
        emailEdit.setHint(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);
        emailEdit.setText(enteredEmail);

        UIUtils.setBackgroundDrawableGlobalTint(createAccountButton);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage,
                Properties.getInstance().getBannerUrl(),
                App.IMAGE_TRANSFORM_TYPE.NONE,
                false);
        }

        disableClipboard(passwordEdit);

        // Runs once for the initial state. With an empty password, the length error is visible
        // from the start.
        updateCreateAccountButton();
    }

    private void onLoginClick() {
        hideKeyboard();
        showProgress();

        // The email is re-read because the user may have edited the prefilled value. Both values
        // are kept for the login that follows account creation.
        enteredEmail = emailEdit.getText().toString();
        enteredPassword = passwordEdit.getText().toString();

        NewLoginEndpoint.getInstance().createAccount(enteredEmail, enteredPassword, enteredBadgeId);
    }

    /**
     * Progress stays visible through both create and login. It is hidden only in onLoginOk,
     * onAccountNotFound or onApiError.
     */
    @Subscribe
    public void onAccountCreated(AccountCreatedEvent event) {
        doLogin();
    }

    /**
     * Logs in with the credentials captured in onLoginClick, so those fields must be set before
     * AccountCreatedEvent arrives.
     */
    private void doLogin() {
        NewLoginEndpoint.getInstance().login(enteredEmail, enteredPassword);
    }

    @Subscribe
    public void onAccountNotFound(AccountNotFoundEvent event) {
        // AccountNotFoundEvent ends the flow with the email and badge combination error, leaving
        // the user here to correct the input.
        hideProgress();
        showAccountError();
    }

    /**
     * Stores the logged-in user in App, saves app data in the background and records the container
     * ID for later container calls. The success view stays for 1500 ms before the posted Runnable
     * runs on the UI thread and opens the main screen.
     */
    @Subscribe
    public void onLoginOk(CurrentUserReturned event) {
        hideProgress();
        App.getInstance().setUser(event.getUserLogged());
        App.getInstance().saveDataAsync();
        mCommunityId = event.getUserLogged().getCurrentContainerId();
        loginSuccessView.setVisibility(View.VISIBLE);
        loginSuccessView.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToMainFragmentActivity();
            }
        }, 1500L);
    }

    /**
     * Writes the token under "ACCESS_TOKEN" with commit, which writes synchronously and blocks the
     * calling thread until the write finishes, unlike apply.
     */
    public void saveAccessToken(String accessToken) {
        SharedPreferences.Editor e = App.getInstance().getSharedPrefs().edit();
        e.putString("ACCESS_TOKEN", accessToken);
        e.commit();
    }

    private void goToTheNextScreen() {
        loginCompleteNowNextStep();
    }

    private void showAccountError() {
        errorText.setText(App.data.getTranslation().loginEmailBadgeComboError);
        errorText.setVisibility(View.VISIBLE);
    }

    private void updateCreateAccountButton() {
        boolean goodPassword = false;
        boolean goodEmail = false;

        errorText.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(passwordEdit.getText().toString()) && passwordEdit.getText().toString().length() >= 6) {
            goodPassword = true;
        }

        if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
            if (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
                goodEmail = true;
            }
        }

        if (goodPassword && goodEmail) {
            createAccountButton.setEnabled(true);
        } else {
            createAccountButton.setEnabled(false);
        }

        errorPasswordText.setVisibility(goodPassword ? View.GONE : View.VISIBLE);

    }

    /**
     * User clicked back button
     */
    private void onBackClick() {
        onBackPressed();
    }

    /**
     * Starts two independent requests for the current user's container. One replaces the stored
     * match list with the response data; the other drives navigation. Navigation continues to the
     * tutorial check whether the container request succeeds or fails, and it does not wait for the
     * match request, so matches may still be loading when the next screen opens. App.data must
     * already hold the user, since the container ID is read from it.
     */
    private void loginCompleteNowNextStep() {
        RetrofitApi.getInstance().getApiInterface().getMatches2(App.data.getUser().getCurrentContainerId())
            .enqueue(new Callback<BaseThingCardModel>() {
            @Override
            public void onResponse(Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                } else {
                    // Clearing before addAll replaces the cached matches instead of merging, so
                    // entries absent from the response are dropped.
                    App.data.getUserMatches().clear();
                    App.data.getUserMatches().addAll(response.body().data);
                    App.getInstance().saveDataAsync();
                }
            }

            @Override
            public void onFailure(Call<BaseThingCardModel> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
            }
        });

        RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.data.getUser().getCurrentContainerId())
            .enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                }

                goToStartSwipingActivity();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));

                goToStartSwipingActivity();
            }
        });
    }

    private void goToStartSwipingActivity() {
        Log.i(TAG, "goToStartSwipingActivity");

        // Requests tutorial cards on a new thread and delivers the result on the Android main
        // thread, where starting activities is allowed.
        RetrofitApi.getInstance().getApiInterface()
            .getTutorialCards()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<BaseArrayModel<TutorialCards>>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    goToMainFragmentActivity();
                }

                @Override
                public void onNext(BaseArrayModel<TutorialCards> tutorialCardsBaseArrayModel) {
                    // A non-empty card list sends the user through startWithTutorial. A null
                    // model, a null list, an empty list or any error goes straight to the main
                    // screen.
                    if (tutorialCardsBaseArrayModel != null
                        && tutorialCardsBaseArrayModel.data != null
                        && tutorialCardsBaseArrayModel.data.size() != 0) {
                        startWithTutorial();
                    } else {
                        goToMainFragmentActivity();
                    }
                }
            });
    }

    /**
     * Forwards this screen's extras and data URI to the main screen. setFlags replaces any flags
     * on the intent with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing
     * MainFragmentActivity in the task. This screen is then finished, so back doesn't return to
     * account creation.
     */
    public void goToMainFragmentActivity(){
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
            .putExtras(getIntent())
            .setData(getIntent().getData())
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        this.finish();
    }

    /**
     * Uses mCommunityId, so it is meaningful only after onLoginOk has set it. The first response is
     * not inspected, and either outcome proceeds to joining the container.
     */
    public void startWithTutorial(){
        Log.i(TAG, "startWithTutorial");

        RetrofitApi.getInstance().getApiInterface().getContainerJoined(mCommunityId)
            .enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                // Any response to the first request, successful or not, leads to the join request.
                // A failed join, by status or by network error, falls back to joinContainer, which
                // sends the join once more.
                RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()){
                            joinContainer();
                            Log.e(TAG, response.message());
                        } else {
                            // On a successful join the main screen is started, and then the joined
                            // container is recorded. It is added to the joined list, made the only
                            // swipeable community and set as the current container, and
                            // SwipeFragment is flagged to rebuild its filter and card stack.
                            startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                            if (!response.isSuccessful()){
                                Log.e(TAG, response.message());
                            } else {
                                if (response.body().data != null) {
                                    App.data.getUserJoinedContainers().add(response.body().data);

                                    App.data.getUserCommunities().disableAllSwipables();
                                    App.data.getUserCommunities().enableSwipeById(response.body().data.getId(), true);
                                    App.data.setContainer(response.body().data);
                                    SwipeFragment.getInstance().communityFilterChanged = true;
                                    SwipeFragment.getInstance().cardStackChanged = true;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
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
     * Sends the join request once more and opens the main screen whatever the outcome, without
     * updating the stored containers.
     */
    private void joinContainer(){
        RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }

    @Override
    void initRequestTag(){
        // A null tag makes the base handler react to every failed API call while this screen is
        // listening.
        this.requestTag = null;
    }

    /**
     * Both text fields get a TextWatcher that rechecks the button state on each change. The create
     * button submits through onLoginClick.
     */
    @Override
    protected void bindView(){
        bannerImage = findViewById(R.id.banner);
        successText = findViewById(R.id.success_text);
        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        hintText = findViewById(R.id.hint_text);
        emailDescriptionText = findViewById(R.id.email_description_text);
        errorText = findViewById(R.id.error_text);
        errorPasswordText = findViewById(R.id.error_text_password);
        passwordDescriptionText = findViewById(R.id.password_description_text);
        createAccountButton = findViewById(R.id.create_account_button);
        loginSuccessView = findViewById(R.id.login_success_container);

        View toolbarBack = findViewById(R.id.toolbar_back_button);

        emailEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateAccountButton();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateAccountButton();
            }
        });

        createAccountButton.setOnClickListener(v -> onLoginClick());

        toolbarBack.setOnClickListener(v -> onBackClick());

    }
}
