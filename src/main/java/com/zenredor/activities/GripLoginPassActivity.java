package com.zenredor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostRefidAndEmail;
import com.zenredor.util.retrofit.postmodels.PostSSOLogin;
import com.zenredor.util.retrofit.postmodels.PostSkip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GripLoginPassActivity extends BaseActivityNew {

    private static final String TAG = GripLoginPassActivity.class.getSimpleName();
    public static final String PARAM_SSO_DATA_USERNAME = "username";
    public static final String PARAM_SSO_DATA_PASSWORD = "password";
    private TextView title;
    private Button facebookButton;
    private Button linkedinButton;
    private Button loginButton;
    private EditText email;
    private EditText password;
    private int mCommunityId;
    private String mCommunityName;
    private String mUserRegistrationId;
    private CallbackManager fbCallbackManager;
    private UserLogged user;

    private TextWatcher emailAndPassValidatingListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grip_login_pass);
        // These fields are assigned only in bindView, so the views must already be bound when
        // fonts and translations are applied.
        FontContainer.setFont(App.latoLight, title);
        FontContainer.setFont(App.latoRegular, facebookButton, linkedinButton, email, password, loginButton);
        setTranslationStrings();

        email.addTextChangedListener(emailAndPassValidatingListener);
        password.addTextChangedListener(emailAndPassValidatingListener);


        // The callback manager created here is what onActivityResult forwards to. Without that
        // forwarding, results from the Facebook login screen never reach the callback registered
        // in onFacebookClick.
        FacebookSdk.sdkInitialize(this);
        fbCallbackManager = CallbackManager.Factory.create();

        disableClipboard(email);
        disableClipboard(password);
        // Tries automatic login from a stored user or token before the user types anything.
        loadData();
    }

    private void setTranslationStrings() {
        loginButton.setText(App.data.getTranslation().loginSignInCredentials);
        email.setHint(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);
        password.setHint(App.data.getTranslation().loginSSOPassword);
        linkedinButton.setText(App.data.getTranslation().loginSignInLinkedIn);
        facebookButton.setText(App.data.getTranslation().loginWithFacebook);
    }

    private void onLoginClick(View view) {
        hideKeyboard();
        showProgress();
        // Any held token is cleared before credentials are sent.
        App.getInstance().clearToken();

        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put(PARAM_SSO_DATA_USERNAME, email.getText().toString());
        parameterMap.put(PARAM_SSO_DATA_PASSWORD, password.getText().toString());
        final PostSSOLogin postSSOLogin = new PostSSOLogin(Properties.getInstance().getSsoProtocol(),
                Properties.getInstance().getSsoIdpName(),
                parameterMap);

        // The request object takes the password first and the email second. Only the email is
        // trimmed; the password is sent exactly as typed.
        RetrofitApi.getInstance().getApiInterface()
                .postRefidAndEmail(App.data.getGripToken(), new PostRefidAndEmail(password.getText().toString(), email.getText().toString().trim()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseModel<UserLogged>>() {
                    @Override
                    public void onCompleted() {
                        // The button may already be gone if the activity has finished, hence the
                        // null check.
                        if (loginButton != null) {
                            loginButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        showAndLogError(e);
                        loginButton.setEnabled(true);
                    }


                    @Override
                    public void onNext(BaseModel<UserLogged> result) {
                        if (result.data == null) {
                            hideProgress();
                            ErrorHandler.onError(GripLoginPassActivity.this, false, null);
                            return;
                        }
                        Log.d(TAG, "result: " + result.data.getName());

                        // The user from this response has not been stored yet, so its access token
                        // is passed to the skip call directly. The registration id also comes from
                        // this login response.
                        RetrofitApi.getInstance().getApiInterface()
                                .postSkip(result.data != null ? result.data.getAccessToken() : null, new PostSkip(result.data.getRegistrationId()))
                                .enqueue(new Callback<BaseModel<UserLogged>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> skipResponse) {
                                        // On a failed skip call, only the progress view is hidden
                                        // and the user stays on this screen.
                                        if (!skipResponse.isSuccessful()) {
                                            Log.e(TAG, skipResponse.message());
                                            Log.e(TAG, "On skip error");
                                            hideProgress();
                                            return;
                                        }
                                        // loginCompleteNowNextStep reads the current container id
                                        // from the stored user, so the user is set before it runs.
                                        App.getInstance().setUser(skipResponse.body().data);
                                        App.getInstance().saveDataAsync();
                                        loginCompleteNowNextStep();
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

    public void saveAccessToken(String accToken) {
        SharedPreferences.Editor mEditor = App.getInstance().getSharedPrefs().edit();
        mEditor.putString("ACCESS_TOKEN", accToken);
        // commit writes synchronously, so getMe's check for ACCESS_TOKEN sees the key on the next
        // launch.
        mEditor.commit();
    }

    private void goToStartSwipingActivity() {
        Log.i(TAG, "goToStartSwipingActivity");
        RetrofitApi.getInstance().getApiInterface().getTutorialCards()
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
                    public void onNext(BaseArrayModel<TutorialCards> model) {
                        // A null or empty tutorial list skips the tutorial. A failed request also
                        // goes straight to the main screen.
                        if (model != null && model.data != null && model.data.size() != 0) {
                            startWithTutorial();
                        } else {
                            Log.i(TAG, "SocialMEdia 1");
                            goToMainFragmentActivity();
                        }
                    }
                });
    }

    public void goToMainFragmentActivity() {
        // Forwards the launching intent's extras and data URI so the main screen receives whatever
        // opened this activity. CLEAR_TOP together with finish() removes the login screen from the
        // back stack.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent())
                .setData(getIntent().getData())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void updateLoginButton() {
        // The button is enabled only when the email is non-empty and matches the standard email
        // pattern and the password is non-empty. Both fields' watchers re-run this check on every
        // edit.
        boolean emailIsValid = !TextUtils.isEmpty(email.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
        boolean passIsValid = !TextUtils.isEmpty(password.getText().toString());

        if (emailIsValid && passIsValid) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }


    private void loadData() {
        getMe();
    }

    /**
     * @return - response code
     */
    private int getMe() {
        // A request is made if a stored user has an access token, or if the shared preference key
        // exists. The returned 200 or 401 only reports whether a request was started; it is not a
        // server status.
        if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null)
                || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            showProgress();
            RetrofitApi.getInstance().getApiInterface()
                    .getMe()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseModel<UserLogged>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // With no connection, the app falls back to the cached user. Any other
                            // error just hides the progress view and leaves the login form usable.
                            if (e instanceof NoInternetException) {
                                doOfflineLogin();
                            } else {
                                hideProgress();
                            }
                        }

                        @Override
                        public void onNext(BaseModel<UserLogged> model) {
                            App.getInstance().setUser(model.data);
                            // Navigates only if a token is still present after storing the fetched
                            // user.
                            if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null)
                                    || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
                                goToMainFragmentActivity();
                            }
                        }
                    });
            return 200;
        }
        return 401;
    }

    /**
     * Going offline
     */
    private void doOfflineLogin() {
        // Unlike getMe, this check requires a stored user even when the ACCESS_TOKEN preference
        // exists.
        if (App.getInstance().hasUser() && (App.getInstance().getSignedInUser().getAccessToken() != null
                || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))) {
            goToMainFragmentActivity();
        } else {
            hideProgress();
        }
    }


    private void onFacebookClick(View view) {
        showProgress();
        // A current, unexpired Facebook token skips the SDK login screen.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            loginWithFb();
        } else {
            LoginManager instance = LoginManager.getInstance();
            instance.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The token is also kept in App.data. loginWithFb itself reads the SDK's
                    // current token.
                    String fbToken = loginResult.getAccessToken().getToken();
                    App.data.setFbToken(fbToken);
                    App.getInstance().saveDataAsync();
                    loginWithFb();
                }

                @Override
                public void onCancel() {
                    hideProgress();
                }

                @Override
                public void onError(FacebookException error) {
                    hideProgress();
                    showAndLogError(error);
                }
            });
            instance.logInWithReadPermissions(this, null);
        }
    }

    private void loginWithFb() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns silently when there is no usable token; the progress view shown by the caller
        // stays up.
        if (accessToken == null || accessToken.isExpired()) {
            return;
        }
        // Disabled while the login request is in flight to prevent a second submit.
        facebookButton.setEnabled(false);
        RetrofitApi.getInstance().getApiInterface().postLoginFacebook(accessToken.getToken())
                .enqueue(new Callback<BaseModel<UserLogged>>() {
                    @Override
                    public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                        if (response.isSuccessful()) {
                            UserLogged loggedUser = response.body().data;
                            // A successful HTTP response with no user is treated as an error
                            // before anything is stored.
                            if (loggedUser == null) {
                                hideProgress();
                                facebookButton.setEnabled(true);
                                ErrorHandler.onError(GripLoginPassActivity.this, false, null);
                                return;
                            }
                            App.getInstance().setUser(response.body().data);
                            App.getInstance().saveDataAsync();
                            // Persisting the token makes the next launch take the auto-login path
                            // in getMe.
                            saveAccessToken(loggedUser.getAccessToken());

                            loginCompleteNowNextStep();

                            if (facebookButton != null) {
                                facebookButton.setEnabled(true);
                            }

                        } else {
                            hideProgress();
                            facebookButton.setEnabled(true);
                            showAndLogError(response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                        hideProgress();
                        facebookButton.setEnabled(true);
                        showAndLogError(t);
                    }
                });
    }

    private void loginCompleteNowNextStep() {
        // Kept for startWithTutorial and joinContainer, which join this community.
        mCommunityId = App.data.getUser().getCurrentContainerId();

        RetrofitApi.getInstance().getApiInterface()
                .getMatches2(App.data.getUser().getCurrentContainerId())
                .enqueue(new Callback<BaseThingCardModel>() {
                    @Override
                    public void onResponse(Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Error getting matches!" + response.message());
                            return;
                        }

                        // The match list is cleared and refilled in full, never merged. A failed
                        // request leaves the previous list untouched.
                        App.data.getUserMatches().clear();

                        App.data.getUserMatches().addAll(response.body().data);
                        App.getInstance().saveDataAsync();
                    }

                    @Override
                    public void onFailure(Call<BaseThingCardModel> call, Throwable t) {
                        Log.e(TAG, "Error getting matches!", t);
                    }
                });

        RetrofitApi.getInstance().getApiInterface()
                .getContainerJoined(App.data.getUser().getCurrentContainerId())
                .enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Error getting container joined!" + response.message());
                        }
                        // Moves on to the next screen even when the container-joined request
                        // fails, so this step never blocks login.
                        goToStartSwipingActivity();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                        Log.e(TAG, "Error getting container joined!", t);
                        goToStartSwipingActivity();
                    }
                });
    }

    public void startWithTutorial() {
        Log.i(TAG, "startWithTutorial");
        // check if we are already in the container
        RetrofitApi.getInstance().getApiInterface()
                .getContainerJoined(mCommunityId)
                .enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        // The result of the first container-joined check is not inspected; the
                        // join request is always sent next. If either call fails, the flow falls
                        // back to joinContainer, which still opens the main screen.
                        RetrofitApi.getInstance().getApiInterface()
                                .putContainerJoin(mCommunityId)
                                .enqueue(new Callback<BaseModel<Container>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                                        if (!response.isSuccessful()) {
                                            joinContainer();
                                            Log.e(TAG, "Error on put container join!" + response.message());
                                            return;
                                        }
                                        if (response.body().data != null) {
                                            App.data.getUserJoinedContainers().add(response.body().data);
                                            // Only the joined container stays swipable. The two
                                            // SwipeFragment flags mark the community filter and
                                            // the card stack as changed.
                                            App.data.getUserCommunities().disableAllSwipables();
                                            App.data.getUserCommunities().enableSwipeById(response.body().data.getId(), true);
                                            App.data.setContainer(response.body().data);
                                            SwipeFragment.getInstance().communityFilterChanged = true;
                                            SwipeFragment.getInstance().cardStackChanged = true;
                                        }
                                        // Navigation happens even when the response has no
                                        // container data.
                                        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent())
                                                .setData(getIntent().getData())
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();    // closing "this" activity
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

    private void joinContainer() {
        RetrofitApi.getInstance().getApiInterface()
                .putContainerJoin(mCommunityId)
                .enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        // Opens the main screen whether the join succeeds or fails.
                        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent())
                                .setData(getIntent().getData())
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();    // closing "this" activity
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent())
                                .setData(getIntent().getData())
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();    // closing "this" activity
                    }
                });
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        facebookButton = findViewById(R.id.button_facebook);
        linkedinButton = findViewById(R.id.button_linkedin);
        loginButton = findViewById(R.id.btn_login);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        loginButton.setOnClickListener(this::onLoginClick);
        facebookButton.setOnClickListener(this::onFacebookClick);
        linkedinButton.setOnClickListener(this::onLinkedInClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must run for every result so the Facebook SDK can finish its login flow.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns true when the package manager knows the package, and false on NameNotFoundException.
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

    private void onLinkedInClick(View view) {
        startLoginDialog();
    }

    private void startLoginDialog() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Adding the dialog to the back stack lets Back dismiss it.
        ft.addToBackStack(null);
        final LinkedInDialogFragment mLinkedInDialogFragment = new LinkedInDialogFragment();
        Bundle data = new Bundle();
        // The dialog receives mUserRegistrationId through its arguments under
        // "userRegistrationId".
        data.putString("userRegistrationId", mUserRegistrationId);
        mLinkedInDialogFragment.setArguments(data);

        mLinkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {
            @Override
            public void onLoginSuccess(UserLogged userLogged) {
                // A null user from the dialog is shown as a generic error.
                if (userLogged != null) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("$email", userLogged.getEmail());
                        props.put("$name", userLogged.getName());
                        props.put("$distinct_id", userLogged.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    App.getInstance().setUser(userLogged);
                    App.getInstance().saveDataAsync();
                    // Same persistence order as the Facebook path: first the user, then the token,
                    // then the next step.
                    saveAccessToken(userLogged.getAccessToken());

                    if (null != mLinkedInDialogFragment) {
                        mLinkedInDialogFragment.dismiss();
                    }

                    loginCompleteNowNextStep();
                } else {
                    ErrorHandler.onError(GripLoginPassActivity.this, false, null);
                }
            }

            @Override
            public void onLoginError() {

                showAndLogError(App.data.getTranslation().gripErrorSocialMedia);
            }
        });

        mLinkedInDialogFragment.show(ft, mLinkedInDialogFragment.getClass().getSimpleName());
    }
}
