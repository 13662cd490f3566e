/*
 * Collects a badge ID, asks NewLoginEndpoint to verify it and reacts to the result events that
 * arrive through EventBus. onLoginClick stores the typed badge in enteredBadge and starts the
 * request. The verified and claimed-without-password events forward enteredBadge and the
 * enteredEmail received from the previous screen to NewLoginCreateAccountActivity, while the
 * not-found and already-claimed events show translated error text. A TextWatcher set up in
 * bindView re-runs updateLoginButton on every edit, so the two submit controls are enabled only
 * while the field has text, and any shown error is cleared. Other links lead to the email login
 * screen or to a badge-reminder request.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.NRwhitelabel.NRWhiteLabelMainActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedNoPasswordCreatedEvent;
import com.zenredor.eventbus.newlogin.BadgeNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeVerifiedEvent;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.whitelabel.SSOActivity;
import com.zenredor.whitelabel.WhiteLabelMainActivity;
import com.zenredor.whitelabel.WhiteLabelSSOLoginPassActivity;

import org.greenrobot.eventbus.Subscribe;

public class NewLoginBadgeActivity extends NewLoginBaseActivity {

    private ImageView bannerImage;

    private ImageView arrowButton;

    private TextView descriptionText;

    private TextView errorText;

    private TextView loginButton;

    private EditText badgeEdit;

    private TextView goToLoginButton;

    private TextView contactSupportButton;

    private TextView alreadyClaimedHintText;

    private TextView dontKnowBadgeHintText;

    private TextView scanBadgeButton;

    private TextView alreadyHaveBadgeHintText;

    /**
     * Email carried from the previous screen: "Unknown" if the extras lack the key, and null if
     * there are no extras at all. It is passed on to both the create-account and reminder screens.
     */
    private String enteredEmail;

    /**
     * Snapshot of the badge field taken at submit time, so edits made while the request runs don't
     * change what is forwarded after verification.
     */
    private String enteredBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            enteredEmail = bundle.getString("ARGS_ENTERED_EMAIL", "Unknown");
        }

        // The view fields are used right after this call, so they must already be bound when it
        // returns; otherwise the font and text setup below would hit null views.
        setContentView(R.layout.activity_new_login_badge);

        FontContainer.setFont(App.latoBold,
            goToLoginButton,
            contactSupportButton,
            scanBadgeButton,
            loginButton);

        FontContainer.setFont(App.latoRegular,
            badgeEdit,
            descriptionText,
            errorText,
            alreadyClaimedHintText,
            alreadyHaveBadgeHintText,
            dontKnowBadgeHintText);

        loginButton.setText(App.data.getTranslation().utilLogin);
        contactSupportButton.setText(App.data.getTranslation().loginRequestBadgeReminder);
        scanBadgeButton.setText(App.data.getTranslation().newLoginEnterBadgeScan);
        goToLoginButton.setText(App.data.getTranslation().loginInstead);
        alreadyClaimedHintText.setText(App.data.getTranslation().loginAccountAlready);
        alreadyHaveBadgeHintText.setText(App.data.getTranslation().newLoginEnterBadgeAlreadyHave);
        dontKnowBadgeHintText.setText(App.data.getTranslation().loginForgotBadgeId);
        descriptionText.setText(App.data.getTranslation().loginBadgeIdInstructions);
        badgeEdit.setHint(App.data.getTranslation().loginBadgeRegistration);

        UIUtils.setBackgroundDrawableGlobalTint(arrowButton);

        // The banner is loaded only when a URL is configured; with a null or empty URL the image
        // view is left untouched.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage,
                Properties.getInstance().getBannerUrl(),
                App.IMAGE_TRANSFORM_TYPE.NONE,
                false);
        }

        disableClipboard(badgeEdit);

        // Runs once for the initial state, because the TextWatcher fires only on later edits.
        updateLoginButton();
    }

    private void onLoginClick(){
        hideKeyboard();
        showProgress();
        // Captured before the request so the result handlers forward exactly the badge that was
        // sent for verification.
        enteredBadge = badgeEdit.getText().toString();
        // The result comes back asynchronously as one of the four events handled below. Progress
        // stays visible until one of them, or a failure tagged with this screen's requestTag,
        // hides it.
        NewLoginEndpoint.getInstance().verifyBadge(enteredBadge);
    }

    /**
     * Successful verification moves on to account creation with the stored badge and email.
     */
    @Subscribe
    public void onBadgeVerified(BadgeVerifiedEvent event) {
        goToTheNextScreen();
        hideProgress();
    }

    @Subscribe
    public void onBadgeNotFound(BadgeNotFoundEvent event) {
        hideProgress();
        showBadgeError(App.data.getTranslation().loginBadgeError1);
    }

    /**
     * A badge that is claimed but has no password yet takes the same path as a verified one,
     * leading to the create-account screen.
     */
    @Subscribe
    public void onBadgeClaimedNoPasswordCreated(BadgeAlreadyClaimedNoPasswordCreatedEvent event) {
        hideProgress();
        goToTheNextScreen();
    }

    /**
     * An already claimed badge keeps the user here with the second badge error. The message
     * disappears on the next edit, because updateLoginButton hides errorText.
     */
    @Subscribe
    public void onBadgeAlreadyClaimed(BadgeAlreadyClaimedEvent event) {
        hideProgress();
        showBadgeError(App.data.getTranslation().loginBadgeError2);
    }

    /**
     * Passes the badge under the create-account screen's own key and the email under the string
     * key that screen reads back in its onCreate.
     */
    private void goToTheNextScreen(){

        Bundle bundle = new Bundle();
        bundle.putString(NewLoginCreateAccountActivity.ARGS_BADGE_ID, enteredBadge);
        bundle.putString("ARGS_ENTERED_EMAIL", enteredEmail);

        startActivity(new Intent(this, NewLoginCreateAccountActivity.class).putExtras(bundle));

    }

    private void showBadgeError(String text){
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Called on every text change and once at startup. For example, an empty field leaves both the
     * login text and the arrow disabled, while typing "A" enables both. Because it also hides
     * errorText, any badge error vanishes as soon as the user edits.
     */
    private void updateLoginButton() {
        errorText.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(badgeEdit.getText().toString())) {
            loginButton.setEnabled(true);
            arrowButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
            arrowButton.setEnabled(false);
        }
    }

    /**
     * User clicked back button
     */
    private void onBackClick() {
        onBackPressed();
    }

    /**
     * Forwards every extra this screen received to the email login screen, then finishes, so back
     * does not return to the badge screen.
     */
    private void loginClick(){
        startActivity(new Intent(this, NewLoginEmailActivity.class).putExtras(getIntent()));
        this.finish();
    }

    /**
     * Opens the email-link screen in reminder mode. This screen is not finished, so back returns
     * here.
     */
    private void requestReminderClick(){
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_ENTERED_EMAIL", enteredEmail);
        bundle.putBoolean("ARGS_REMIND_BADGE", true);

        startActivity(new Intent(this, NewLoginEmailLinkActivity.class).putExtras(bundle));

    }

    private void goToOldLogin() {
        final boolean IS_APP_WHITE_LABEL = Properties.getInstance().IS_APP_WHITE_LABEL;
        final boolean socialLoginFirst = Properties.getInstance().getSocialLoginFirst();
        final boolean ssoEnabled = Properties.getInstance().getIsSSOEnabled();
        final String ssoProtocol = Properties.getInstance().getSsoProtocol();

        if (IS_APP_WHITE_LABEL) {
            if (ssoEnabled) {
                if (ssoProtocol != null && ssoProtocol.equals("saml")) {
                    startActivity(new Intent(this, SSOActivity.class).putExtras(getIntent()));
                    this.finish();
                } else {
                    startActivity(new Intent(this, WhiteLabelSSOLoginPassActivity.class).putExtras(getIntent()));
                    this.finish();
                }
            } else if (socialLoginFirst) {
                startActivity(new Intent(this, NRWhiteLabelMainActivity.class).putExtras(getIntent()));
                this.finish();
            } else {
                startActivity(new Intent(this, WhiteLabelMainActivity.class).putExtras(getIntent()));
                this.finish();
            }
        } else {
            startActivity(new Intent(this, GripLoginPassActivity.class).putExtras(getIntent()));
            this.finish();
        }
    }

    @Override
    void initRequestTag() {
        // Limits the base error handler to failures carrying this tag, so other failed requests
        // neither hide progress nor show an error here.
        this.requestTag = "TAG_VERIFY_BADGE_REQUEST";
    }

    /**
     * Looks up the views and wires their listeners. The login text and the arrow icon both submit
     * the badge through onLoginClick.
     */
    @Override
    protected void bindView(){
        bannerImage = findViewById(R.id.banner);
        loginButton = findViewById(R.id.toolbar_login_button);
        descriptionText = findViewById(R.id.description_text);
        badgeEdit = findViewById(R.id.badge_edit);
        alreadyClaimedHintText = findViewById(R.id.already_claimed_hint_text);
        goToLoginButton = findViewById(R.id.go_to_login_button);
        dontKnowBadgeHintText = findViewById(R.id.dont_know_badge_hint_text);
        contactSupportButton = findViewById(R.id.request_reminder_button);
        alreadyHaveBadgeHintText = findViewById(R.id.already_have_badge_hint_text);
        scanBadgeButton = findViewById(R.id.scan_badge_button);
        errorText = findViewById(R.id.error_text);
        arrowButton = findViewById(R.id.arrow_icon);

        View toolbarBack = findViewById(R.id.toolbar_back_button);

        badgeEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLoginButton();
            }
        });

        loginButton.setOnClickListener(v -> onLoginClick());

        arrowButton.setOnClickListener(v -> onLoginClick());

        toolbarBack.setOnClickListener(v -> onBackClick());

        goToLoginButton.setOnClickListener(v -> loginClick());

        contactSupportButton.setOnClickListener(v -> requestReminderClick());

    }
}
