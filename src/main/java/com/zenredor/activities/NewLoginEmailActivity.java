/*
 * Two-step email login driven by EventBus events from NewLoginEndpoint. The button first sends the
 * email for verification. EmailVerifiedEvent locks the email field and shows the password, and
 * after that the same button logs in. An unknown or not activated email goes to
 * NewLoginBadgeActivity along with the email. A returned user is stored and the post-login calls
 * start; their completion opens MainFragmentActivity with this screen's extras and data, and
 * failures show a translated error under the fields.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.eventbus.newlogin.EmailFoundNotActivatedEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.eventbus.newlogin.EmailVerifiedEvent;
import com.zenredor.eventbus.newlogin.PostLoginCallsCompleteEvent;
import com.zenredor.eventbus.newlogin.UserNotFoundEvent;
import com.zenredor.eventbus.newlogin.WrongPasswordEvent;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * Login version 2 by email: the email is verified first; a known account then asks for the
 * password, an unknown or not activated one goes on to claim a badge.
 */
public class NewLoginEmailActivity extends NewLoginBaseActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView descriptionText;
    private TextView errorText;
    private TextView loginButton;
    private TextView forgotPasswordButton;
    private TextView createAccountButton;

    /**
     * False until EmailVerifiedEvent arrives. It decides what the login button sends and whether a
     * password is needed. Nothing shown resets it, and the email field stays disabled once it is
     * true.
     */
    private boolean emailVerified;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login_email);
        // Called right after the layout is set, before any request is sent, so requestTag is in
        // place when a response arrives.
        initRequestTag();

        FontContainer.setFont(App.latoBold, loginButton, forgotPasswordButton, createAccountButton);
        FontContainer.setFont(App.latoRegular, emailEdit, passwordEdit, descriptionText, errorText);
        descriptionText.setText(App.data.getTranslation().loginSignInCredentials);
        emailEdit.setHint(App.data.getTranslation().email);
        passwordEdit.setHint(App.data.getTranslation().loginSSOPassword);
        loginButton.setText(App.data.getTranslation().utilLogin);
        forgotPasswordButton.setText("Forgot your password?");
        createAccountButton.setText(App.data.getTranslation().loginCreateAccount);
        UIUtils.setBackgroundDrawableGlobalTint(loginButton);

        // Prefilled when a screen passes ARGS_ENTERED_EMAIL. Setting the text also fires the
        // watcher, which re-evaluates the button.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("ARGS_ENTERED_EMAIL") != null) {
            emailEdit.setText(bundle.getString("ARGS_ENTERED_EMAIL"));
        }
        disableClipboard(passwordEdit);
        // Sets the first button state, since an empty email field does not fire the watcher.
        updateLoginButton();
    }

    @Override
    protected void bindView() {
        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        descriptionText = findViewById(R.id.description_text);
        errorText = findViewById(R.id.error_text);
        loginButton = findViewById(R.id.login_button);
        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        createAccountButton = findViewById(R.id.create_account_button);

        // One watcher serves both fields. errorText and loginButton are bound above because each
        // change touches them.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLoginButton();
            }

            public void afterTextChanged(Editable s) {
            }
        };
        emailEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);

        loginButton.setOnClickListener(v -> onLoginClick());
        findViewById(R.id.toolbar_back_button).setOnClickListener(v -> onBackPressed());
        // Forgot password passes no ARGS_REMIND_BADGE, so the link screen sends a password reset
        // link for the typed email.
        forgotPasswordButton.setOnClickListener(v -> startActivity(new Intent(this, NewLoginEmailLinkActivity.class)
            .putExtra("ARGS_ENTERED_EMAIL", getEmail())));
        createAccountButton.setOnClickListener(v -> goToBadgeScreen());
    }

    private String getEmail() {
        // Trimmed, so leading or trailing spaces neither fail the pattern nor reach the server;
        // the password is sent untrimmed.
        return emailEdit.getText().toString().trim();
    }

    private void onLoginClick() {
        hideKeyboard();
        // The progress stays until a result event hides it: a verification event, an error, or the
        // post-login completion after a successful login.
        showProgress();
        if (emailVerified) {
            NewLoginEndpoint.getInstance().login(getEmail(), passwordEdit.getText().toString());
        } else {
            NewLoginEndpoint.getInstance().verifyEmail(getEmail());
        }
    }

    /**
     * Editing the email asks for a new verification, and the error hides on every edit.
     */
    private void updateLoginButton() {
        errorText.setVisibility(View.GONE);
        boolean goodEmail = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();
        loginButton.setEnabled(goodEmail && (!emailVerified || !TextUtils.isEmpty(passwordEdit.getText())));
    }

    private void showError(String text) {
        // Progress is hidden first because every error ends a pending request.
        hideProgress();
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }

    private void goToBadgeScreen() {
        startActivity(new Intent(this, NewLoginBadgeActivity.class).putExtra("ARGS_ENTERED_EMAIL", getEmail()));
    }

    @Subscribe
    public void onEmailVerified(EmailVerifiedEvent event) {
        hideProgress();
        emailVerified = true;
        // The email is locked, so the password is checked against the address that was verified.
        emailEdit.setEnabled(false);
        passwordEdit.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        passwordEdit.requestFocus();
        // Re-evaluated because emailVerified now requires a password, which disables the button
        // until one is typed.
        updateLoginButton();
    }

    @Subscribe
    public void onEmailNotFound(EmailNotFoundEvent event) {
        hideProgress();
        goToBadgeScreen();
    }

    @Subscribe
    public void onEmailNotActivated(EmailFoundNotActivatedEvent event) {
        hideProgress();
        goToBadgeScreen();
    }

    @Subscribe
    public void onWrongPassword(WrongPasswordEvent event) {
        // A wrong password keeps the user on this screen with the fields as they are.
        showError(App.data.getTranslation().gripLoginIncorrect);
    }

    @Subscribe
    public void onUserNotFound(UserNotFoundEvent event) {
        showError(App.data.getTranslation().loginErrorGeneral);
    }

    @Subscribe
    public void onCurrentUserReturned(CurrentUserReturned event) {
        App.getInstance().setUser(event.getUserLogged());
        App.getInstance().saveDataAsync();
        // The progress shown at login stays on while the post-login calls run;
        // onPostLoginCallsComplete hides it.
        NewLoginEndpoint.doPostLoginCalls();
    }

    /**
     * The post-login calls can report completion twice; only the first opens the main screen.
     */
    @Subscribe
    public void onPostLoginCallsComplete(PostLoginCallsCompleteEvent event) {
        // isFinishing becomes true after the finish below, which is what turns a repeated event
        // into a no-op.
        if (isFinishing()) {
            return;
        }
        hideProgress();
        // Copies this intent's extras and data, so a deep link that started the login reaches the
        // main screen. CLEAR_TASK together with NEW_TASK removes the login screens from the back
        // stack.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class)
            .putExtras(getIntent())
            .setData(getIntent().getData())
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Every failed request of this screen is shown.
     */
    @Override
    void initRequestTag() {
        this.requestTag = null;
    }
}
