/*
 * Requests an email link for the typed address through NewLoginEndpoint, choosing the badge
 * reminder call or the password reset call from ARGS_REMIND_BADGE. The send button is enabled only
 * for a well-formed address. Results come back as EventBus events: a sent link shows a success
 * message, and an unknown email or an already claimed badge shows a translated error.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.EmailLinkSentEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * Sends an email link: a badge reminder when started with ARGS_REMIND_BADGE, otherwise a password
 * reset link.
 */
public class NewLoginEmailLinkActivity extends NewLoginBaseActivity {

    private EditText emailEdit;
    private TextView descriptionText;
    private TextView errorText;
    private TextView successText;
    private TextView sendButton;

    private boolean remindBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login_email_link);
        initRequestTag();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing extras leave remindBadge false, so the screen defaults to the password reset
            // wording and call.
            remindBadge = bundle.getBoolean("ARGS_REMIND_BADGE", false);
            // A missing ARGS_ENTERED_EMAIL gives null, which setText shows as an empty field.
            emailEdit.setText(bundle.getString("ARGS_ENTERED_EMAIL"));
        }

        FontContainer.setFont(App.latoBold, sendButton);
        FontContainer.setFont(App.latoRegular, emailEdit, descriptionText, errorText, successText);
        emailEdit.setHint(App.data.getTranslation().email);
        // The mode picks translated texts for the badge reminder and fixed English texts for the
        // reset link.
        descriptionText.setText(remindBadge ? App.data.getTranslation().loginBadgeIdRetrieveText : "Enter your email to get a link for setting a new password.");
        sendButton.setText(remindBadge ? App.data.getTranslation().loginRequestBadgeReminder : "Send link");
        successText.setText("The link was sent. Please check your email.");
        UIUtils.setBackgroundDrawableGlobalTint(sendButton);
        // Sets the first button state, since an empty field does not fire the watcher.
        updateSendButton();
    }

    @Override
    protected void bindView() {
        emailEdit = findViewById(R.id.email_edit);
        descriptionText = findViewById(R.id.description_text);
        errorText = findViewById(R.id.error_text);
        successText = findViewById(R.id.success_text);
        sendButton = findViewById(R.id.send_button);

        emailEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(v -> onSendClick());
        findViewById(R.id.toolbar_back_button).setOnClickListener(v -> onBackPressed());
    }

    private void updateSendButton() {
        errorText.setVisibility(View.GONE);
        sendButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString().trim()).matches());
    }

    private void onSendClick() {
        hideKeyboard();
        showProgress();
        // Uses the same trim as the validation, so the address that was checked is the one sent.
        String email = emailEdit.getText().toString().trim();
        if (remindBadge) {
            NewLoginEndpoint.getInstance().sendBadgeReminderLink(email);
        } else {
            NewLoginEndpoint.getInstance().sendResetPasswordLink(email);
        }
    }

    private void showError(String text) {
        hideProgress();
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onLinkSent(EmailLinkSentEvent event) {
        hideProgress();
        successText.setVisibility(View.VISIBLE);
        // Disabled to stop a repeat send. Editing the email runs updateSendButton, which enables
        // it again for a valid address while the success text stays shown.
        sendButton.setEnabled(false);
    }

    @Subscribe
    public void onEmailNotFound(EmailNotFoundEvent event) {
        showError(App.data.getTranslation().loginErrorGeneral);
    }

    @Subscribe
    public void onBadgeAlreadyClaimed(BadgeAlreadyClaimedEvent event) {
        showError(App.data.getTranslation().loginBadgeError2);
    }

    @Override
    void initRequestTag() {
        // The reset link request tag is used in both modes.
        this.requestTag = NewLoginEndpoint.TAG_SEND_PASSWORD_RESET_LINK_REQUEST;
    }
}
