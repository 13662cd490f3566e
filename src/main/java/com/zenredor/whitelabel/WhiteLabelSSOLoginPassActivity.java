/*
 * Signs a user into a white-label community over SSO with a username or email and a password, then
 * sends them to the main screen. On create it applies fonts and translated texts. It rechecks the
 * form on every keystroke, so the login button is enabled only for acceptable input. If an access
 * token is already known, it fetches the current user and skips the form. A successful login
 * stores the user and token, refreshes matches and the joined container, then loads tutorial
 * cards: when cards exist it joins the user's current container before opening the main screen,
 * otherwise it opens the main screen directly.
 */
package com.zenredor.whitelabel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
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
import com.zenredor.util.retrofit.postmodels.PostSSOLogin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The view fields are assigned in bindView, an override from the base activity. onCreate uses them
 * right after setContentView, so they must already be bound at that point.
 */
public class WhiteLabelSSOLoginPassActivity extends BaseActivityNew {
    private static final String TAG = WhiteLabelSSOLoginPassActivity.class.getSimpleName();


    private TextView title;
    private TextView description;
    private Button loginButton;
    private EditText email;
    private EditText password;
    private TextView errorText;
    private ImageView bannerImage;
    private TextView badgeRecoveryButton;
    /**
     * Taken from the logged-in user's current container id in loginSuccessful, and read by
     * startWithTutorial and joinContainer. It stays 0 until a login succeeds.
     */
    private int mCommunityId;
    private String mCommunityName = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the fonts, texts and listeners below, because each of those
        // calls works on the bound view fields.
        setContentView(R.layout.activity_sso_proprietary);
        FontContainer.setFont(App.latoBold, title, loginButton, badgeRecoveryButton);
        FontContainer.setFont(App.latoRegular, description, errorText, email, password);
        setTranslationStrings();
        // One watcher serves both fields, so an edit to either one hides a stale error and
        // re-evaluates the button.
        email.addTextChangedListener(emailAndPassValidatingListener);
        password.addTextChangedListener(emailAndPassValidatingListener);
        // The banner is loaded only when a URL is configured. With none, the image view keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        // This can leave the screen at once when a token already exists, so the user never sees
        // the form.
        loadData();

        disableClipboard(email);
        disableClipboard(password);

        // Shown only when a password reset URL is configured. A tap opens BadgeRetrievalActivity,
        // not that URL.
        badgeRecoveryButton.setVisibility(TextUtils.isEmpty(Properties.getInstance().passwordResetUrl) ? View.GONE : View.VISIBLE);

        // The watcher fires only on edits, so this first call sets the starting state. With both
        // fields empty the password check fails, and the button starts grey and disabled.
        updateLoginButton();
    }


    private String urlString2;

    /**
     * Each text prefers the translation table. Title and description fall back to string resources
     * when their translation key yields an empty string. The fallback description has its
     * placeholder replaced with the app name.
     */
    private void setTranslationStrings() {
        if (Properties.getInstance() != null) {
            if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle())))
                title.setText(getResources().getString(R.string.grip_login_header));
            else
                title.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()));

            if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription())))
                description.setText(getResources().getString(R.string.grip_login_description).replace("[community_name]", Properties.getInstance().APP_NAME));
            else {
                // The translated description is parsed as HTML, so markup such as anchors becomes
                // styled spans and not literal tags.
                String desc = App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()).replace("[app_name]", Properties.getInstance().APP_NAME);
                Spannable spanOne = new SpannableStringBuilder(Html.fromHtml(desc));

                description.setText(spanOne);


                // Links are tinted with the community colour. LinkMovementMethod is what makes the
                // parsed link spans respond to taps; without it they would only be drawn.
                description.setLinkTextColor(Properties.getInstance().getGlobalColor());
                description.setMovementMethod(LinkMovementMethod.getInstance());
            }


        }
        loginButton.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreeLoginButton);
        // This uses the same condition as updateLoginButton. When a valid email is required, the
        // hint asks for an email; otherwise it shows the generic login hint.
        if (Properties.getInstance().SSO_METADATA != null && Properties.getInstance().SSO_METADATA.getValidEmailRequired()) {
            email.setHint(App.data.getTranslation().loginSSOEmail);

        } else {
            email.setHint(App.data.getTranslation().loginSSOLoginHint);
        }

        password.setHint(App.data.getTranslation().loginSSOPassword);

        // The error text is set once here. After that, only its visibility changes: it is shown on
        // a rejected login and hidden on the next edit.
        errorText.setText(App.data.getTranslation().loginErrorGeneral);

        String retrieveBadgeLink = App.data.getTranslation().loginBadgeIdRetrieveLinkPressHere;
        // The tappable phrase is appended to the lead-in, and only that tail is underlined. For
        // example, a 17-character lead-in followed by the 10-character "Press here" gives a span
        // from 17 to 27.
        String badgeRetrieveText = App.data.getTranslation().loginBadgeIdRetrieveLink + retrieveBadgeLink;
        Spannable spannableBadgeRetrieve = new SpannableStringBuilder(badgeRetrieveText);
        spannableBadgeRetrieve.setSpan(new UnderlineSpan(), badgeRetrieveText.indexOf(retrieveBadgeLink), badgeRetrieveText.indexOf(retrieveBadgeLink) + retrieveBadgeLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        badgeRecoveryButton.setText(spannableBadgeRetrieve);

    }

    // Turns up to two "event-link" anchors into coloured, clickable spans.
    private Spannable processDescription(Spannable spanOne) {
        Spannable spanTwo = spanOne;
        try {
            if (spanOne.toString().contains("<a class=\"event-link\"")) {
                int start = spanOne.toString().indexOf("<a class=\"event-link\"");
                int end = spanOne.toString().indexOf("</a>") + 4;
                String link = spanOne.toString().substring(start, end);
                final String url = link.substring(28, link.indexOf(">") - 1);
                final String linkText = link.substring(link.indexOf(">") + 1, link.indexOf("</a>"));
                String r = spanOne.toString().replace(link, linkText);
                spanOne = new SpannableStringBuilder(r);
                spanTwo = spanOne;
                boolean secondLink = spanOne.toString().contains("<a class=\"event-link\"");
                urlString2 = "";
                String linkText2 = "";
                int start2 = -1;
                if (secondLink) {
                    start2 = spanOne.toString().indexOf("<a class=\"event-link\"");
                    int end2 = spanOne.toString().indexOf("</a>") + 4;
                    String link2 = spanOne.toString().substring(start2, end2);
                    urlString2 = link2.substring(28, link2.indexOf(">") - 1);
                    linkText2 = link2.substring(link2.indexOf(">") + 1, link2.indexOf("</a>"));
                    String r2 = spanOne.toString().replace(link2, linkText2);
                    spanOne = new SpannableStringBuilder(r2);
                }


                spanTwo = spanOne;
                spanTwo.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), start, start + linkText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spanTwo.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openLink(url);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {

                    }
                }, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (secondLink) {

                    spanTwo.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), start2, start2 + linkText2.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spanTwo.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            openLink(urlString2);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {

                        }
                    }, start2, start2 + linkText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanTwo;
    }

    /**
     * Opens the URL with ACTION_VIEW. A failure such as no app handling the URI is printed and
     * otherwise ignored, so the user stays on this screen.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only onTextChanged acts. The other two callbacks are required by the interface and left
     * empty.
     */
    private TextWatcher emailAndPassValidatingListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            errorText.setVisibility(View.GONE);
            updateLoginButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private boolean shouldValidateEmail;

    /**
     * These are the keys under which the typed values are placed in the data map of the SSO
     * request.
     */
    public static final String PARAM_SSO_DATA_USERNAME = "username";
    public static final String PARAM_SSO_DATA_PASSWORD = "password";

    /**
     * The text is sent exactly as typed, without trimming. The progress indicator stays up on
     * success, because loginSuccessful goes on to leave the screen. A non-2xx reply hides the
     * progress and shows the generic error. A network failure hides the progress and goes through
     * showAndLogError instead.
     */
    private void onLoginClick(View v) {

        hideKeyboard();

        showProgress();

        Map<String, String> data = new HashMap<>();
        data.put(PARAM_SSO_DATA_USERNAME, email.getText().toString());
        data.put(PARAM_SSO_DATA_PASSWORD, password.getText().toString());

        // The protocol and identity provider name come from the app configuration, so the same
        // form serves whichever SSO provider the build points at.
        PostSSOLogin loginRequest = new PostSSOLogin(Properties.getInstance().getSsoProtocol(), Properties.getInstance().getSsoIdpName(), data);

        RetrofitApi.getInstance().getApiInterface().loginWithSSO(loginRequest).enqueue(new retrofit2.Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {

                if (response.isSuccessful()) {
                    loginSuccessful(response.body().data);
                } else {
                    hideProgress();
                    errorText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {

                hideProgress();
                showAndLogError(t);
                t.printStackTrace();
            }
        });

    }

    /**
     * A null user is handed to ErrorHandler, and the screen is not left. Otherwise the user is
     * stored and saved in the background, the token is persisted, and the container id is kept for
     * the join step before navigation continues.
     */
    public void loginSuccessful(UserLogged user) {

        if (user != null) {
            try {
                JSONObject userJson = new JSONObject();
                userJson.put("$email", user.getEmail());
                userJson.put("$name", user.getName());
                userJson.put("$distinct_id", user.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // loginCompleteNowNextStep reads the container id back through App.data.getUser(), so
            // the user is set before it runs.
            App.getInstance().setUser(user);
            App.getInstance().saveDataAsync();
            saveAccessToken(user.getAccessToken());
            mCommunityId = user.getCurrentContainerId();

            loginCompleteNowNextStep();
        } else {
            ErrorHandler.onError(this, false, null);
        }
    }

    /**
     * commit writes synchronously, so ACCESS_TOKEN is present in shared preferences before the
     * next steps run. The boolean result of commit is not checked.
     */
    public void saveAccessToken(String response) {
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
        editor.putString("ACCESS_TOKEN", response);
        editor.commit();
    }

    /**
     * Two requests start at the same time. Only the container request drives navigation, and it
     * moves on whatever its outcome. The matches reply can therefore arrive after this screen has
     * been left, and a failure there is only logged.
     */
    private void loginCompleteNowNextStep() {

        RetrofitApi.getInstance().getApiInterface().getMatches2(App.data.getUser().getCurrentContainerId()).enqueue(new retrofit2.Callback<BaseThingCardModel>() {
            @Override
            public void onResponse(Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                // The list is cleared before the new data is added, so the cache holds exactly the
                // server's current matches instead of merging with older ones.
                App.data.getUserMatches().clear();
                App.data.getUserMatches().addAll(response.body().data);
                App.getInstance().saveDataAsync();
            }

            @Override
            public void onFailure(Call<BaseThingCardModel> call, Throwable t) {

                t.printStackTrace();
            }
        });

        RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.data.getUser().getCurrentContainerId()).enqueue(new retrofit2.Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                if (!response.isSuccessful()) {

                    Log.e(TAG, response.message());
                }
                // Navigation goes ahead even on a non-2xx reply. The error is only logged, so a
                // failed container lookup does not strand the user here.
                goToStartSwipingActivity();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                t.printStackTrace();
                goToStartSwipingActivity();
            }
        });
    }


    /**
     * The request runs on a new thread and its result arrives on the main thread, because the
     * handlers start activities. A non-empty card list leads to startWithTutorial. A null or empty
     * list, or an error, goes straight to the main screen. onCompleted has nothing to do, since
     * onNext and onError each choose a branch.
     */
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
                        if (model != null && model.data != null && model.data.size() != 0) {
                            startWithTutorial();
                        } else {
                            Log.i(TAG, "SocialMEdia 1");
                            goToMainFragmentActivity();
                        }
                    }
                });
    }

    /**
     * The incoming extras and data URI are forwarded, so anything this screen was opened with
     * reaches the main screen. CLEAR_TOP removes activities above an existing main screen
     * instance, and finish drops this form from the back stack.
     */
    public void goToMainFragmentActivity() {
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
                .putExtras(this.getIntent())
                .setData(getIntent().getData())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void updateLoginButton() {
        boolean isEmailRequiredButDontExist = (Properties.getInstance().SSO_METADATA != null && Properties.getInstance().SSO_METADATA.getValidEmailRequired())
                && (TextUtils.isEmpty(email.getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches());
        boolean isPasswordEmpty = TextUtils.isEmpty(password.getText().toString());


        if (isEmailRequiredButDontExist || isPasswordEmpty) {
            loginButton.setTextColor(getResources().getColor(R.color.text_grey));
            loginButton.setEnabled(false);
        } else {
            loginButton.setTextColor(Properties.getInstance().getGlobalColor());
            loginButton.setEnabled(true);

        }

    }

    /**
     * First reads the joined container for mCommunityId. Whatever that reply's status, it then
     * asks to join. A successful join opens the main screen and records the returned container
     * locally. A network failure on either call, or a non-2xx join reply, falls back to
     * joinContainer, which tries the join again and opens the main screen either way.
     */
    public void startWithTutorial() {
        Log.i(TAG, "startWithTutorial");
        RetrofitApi.getInstance().getApiInterface().getContainerJoined(mCommunityId).enqueue(new retrofit2.Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new retrofit2.Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if (!response.isSuccessful()) {
                            joinContainer();
                            Log.e(TAG, response.message());
                            return;
                        }
                        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
                                .putExtras(getIntent())
                                .setData(getIntent().getData())
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();

                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            return;
                        }

                        // The local update happens only when the join reply carries a container.
                        // The container is added to the joined list and becomes the current
                        // container.
                        if (response.body().data != null) {
                            App.data.getUserJoinedContainers().add(response.body().data);
                            // The swipe selection is reset before the joined container's id is
                            // enabled.
                            App.data.getUserCommunities().disableAllSwipables();
                            App.data.getUserCommunities().enableSwipeById(response.body().data.getId(), true);
                            App.data.setContainer(response.body().data);

                            SwipeFragment.getInstance().communityFilterChanged = true;
                            SwipeFragment.getInstance().cardStackChanged = true;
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

    // Joins the community, then opens the main screen whatever the result.
    private void joinContainer() {
        // Both callbacks build the same intent as goToMainFragmentActivity, so even a failed join
        // ends on the main screen.
        RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunityId).enqueue(new retrofit2.Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
                        .putExtras(getIntent())
                        .setData(getIntent().getData())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
                        .putExtras(getIntent())
                        .setData(getIntent().getData())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }

    /**
     * getMe is the only step, and its result code is not used here.
     */
    private void loadData() {
        getMe();
    }

    /**
     * && binds tighter than ||. The check therefore passes either when a signed-in user has a
     * token, or when a token was saved to preferences. It returns 200 after starting the fetch and
     * 401 when no token is known, in which case no request is made and the form stays.
     */
    private int getMe() {
        if (App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null
                || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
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
                            hideProgress();
                            showAndLogError(e);
                        }

                        @Override
                        public void onNext(BaseModel<UserLogged> model) {
                            // The fetched user replaces the stored one before the same token
                            // condition is checked again to decide whether to leave the form.
                            App.getInstance().setUser(model.data);

                            hideProgress();

                            if (App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null
                                    || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
                                goToMainFragmentActivity();
                            }
                        }
                    });
            return 200;
        } else {
            return 401;
        }
    }

    /**
     * This takes a View so it can act as a click handler. All it does is open the badge retrieval
     * screen.
     */
    public void badgeRecoveryClick(View view) {
        goToBadgeRetrievalActivity();
    }

    public void goToBadgeRetrievalActivity() {
        // This screen is not finished, so Back returns to the login form.
        startActivity(new Intent(getBaseContext(), BadgeRetrievalActivity.class));
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        loginButton = findViewById(R.id.btn_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        errorText = findViewById(R.id.error_tv);
        bannerImage = findViewById(R.id.banner);
        badgeRecoveryButton = findViewById(R.id.badge_retrieve_button);

        // The method reference sends taps to onLoginClick, which can run only while
        // updateLoginButton keeps the button enabled.
        loginButton.setOnClickListener(this::onLoginClick);
    }


}
