/*
 * Entry screen of the new login. When the preferences hold ACCESS_TOKEN, it fetches the current
 * user. Success stores the user and opens MainFragmentActivity; a failure of that request still
 * opens it when a user is saved on the device. Without a token it waits for the user to pick the
 * email login or the badge screen, and forwards this intent's extras to either.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * First screen of login version 2: signs in again with a stored token, otherwise offers to log in
 * with an email or to create an account with a badge.
 */
public class NewLoginWelcomeActivity extends NewLoginBaseActivity {

    private ImageView bannerImage;
    private TextView titleText;
    private TextView loginButton;
    private TextView createAccountHintText;
    private TextView createAccountButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login_welcome);
        initRequestTag();

        FontContainer.setFont(App.latoBold, titleText, loginButton, createAccountButton);
        FontContainer.setFont(App.latoRegular, createAccountHintText);
        titleText.setText(App.data.getTranslation().loginSignInCredentials);
        loginButton.setText(App.data.getTranslation().utilLogin);
        createAccountHintText.setText(App.data.getTranslation().loginCreateAccountBelow);
        createAccountButton.setText(App.data.getTranslation().loginCreateAccount);
        UIUtils.setBackgroundDrawableGlobalTint(loginButton);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        // Only the presence of the key is checked here. The progress stays until the user event or
        // an API failure arrives.
        if (App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            showProgress();
            NewLoginEndpoint.getInstance().getCurrentUser();
        }
    }

    @Override
    protected void bindView() {
        bannerImage = findViewById(R.id.banner);
        titleText = findViewById(R.id.title_tv);
        loginButton = findViewById(R.id.login_button);
        createAccountHintText = findViewById(R.id.hint_text);
        createAccountButton = findViewById(R.id.create_account_button);

        // Only extras are forwarded to the next screen, not the intent's data URI.
        loginButton.setOnClickListener(v -> startActivity(new Intent(this, NewLoginEmailActivity.class).putExtras(getIntent())));
        createAccountButton.setOnClickListener(v -> startActivity(new Intent(this, NewLoginBadgeActivity.class).putExtras(getIntent())));
    }

    @Subscribe
    public void onCurrentUserReturned(CurrentUserReturned event) {
        hideProgress();
        // Stores the fresh user from the server before leaving, replacing any saved one.
        App.getInstance().setUser(event.getUserLogged());
        App.getInstance().saveDataAsync();
        goToMainFragmentActivity();
    }

    /**
     * Offline, the user saved on the device is used.
     */
    @Override
    @Subscribe
    public void onApiError(ApiCallFailedEvent apiCallFailedEvent) {
        // Example: the token request fails while a user from an earlier session is saved, so the
        // main screen opens with that user. With no saved user, or on a failure of another
        // request, the base class handles the error.
        if (NewLoginEndpoint.TAG_GET_CURRENT_USER_REQUEST.equals(apiCallFailedEvent.getTag()) && App.getInstance().hasUser()) {
            hideProgress();
            goToMainFragmentActivity();
        } else {
            super.onApiError(apiCallFailedEvent);
        }
    }

    private void goToMainFragmentActivity() {
        // Passes on this intent's extras and data. finish removes the welcome screen, so back does
        // not return to it.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
            .putExtras(getIntent())
            .setData(getIntent().getData())
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    void initRequestTag() {
        this.requestTag = NewLoginEndpoint.TAG_GET_CURRENT_USER_REQUEST;
    }
}
