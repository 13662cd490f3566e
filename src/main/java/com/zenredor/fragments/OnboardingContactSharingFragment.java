/*
 * Runs the onboarding step where the user confirms contact details and picks who may see them.
 * initResources fills the translated texts, prefills email and phone from the stored user and
 * calls getContainerConfig; replies come back as EventBus events handled by the @Subscribe
 * methods. The settings event hides options the container does not offer and then asks for the
 * current sharing info, and a DISABLED value skips the step by posting NextStepEvent. Choosing an
 * option sets selectedSharingValue and redraws through refreshSharing. Next saves that value, and
 * the saved or failed event then either moves the flow on or brings the button back.
 */
package com.zenredor.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;
import com.zenredor.util.retrofit.models.ContactSharingInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingContactSharingFragment extends BaseFragmentNew {

    /**
     * Null until the user taps an option, and refreshSharing keeps Next disabled while it is null,
     * so a save can only start with a chosen value.
     */
    private ContactSharingInfo.CONTACT_SHARING selectedSharingValue = null;
    private TextView title, text, sharingSettingsLabel, phoneNumberLabel, emailLabel, sharingSettingsPrivate, sharingSettingsPublic, sharingSettingsConnectionsOnly, bottomText;
    private View divider1, divider2;
    private EditText email, phoneNumber;
    private Button nextButton;
    private ProgressBar progress;

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        text = view.findViewById(R.id.text);
        bottomText = view.findViewById(R.id.bottom_text);
        sharingSettingsLabel = view.findViewById(R.id.sharing_settings_label);
        phoneNumberLabel = view.findViewById(R.id.phone_number_label);
        emailLabel = view.findViewById(R.id.email_label);
        sharingSettingsPrivate = view.findViewById(R.id.sharing_settings_value_private);
        sharingSettingsConnectionsOnly = view.findViewById(R.id.sharing_settings_value_connections_only);
        sharingSettingsPublic = view.findViewById(R.id.sharing_settings_value_public);
        nextButton = view.findViewById(R.id.next_button);
        progress = view.findViewById(R.id.progress);
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);

        email = view.findViewById(R.id.email);
        phoneNumber = view.findViewById(R.id.phone_number);

        sharingSettingsPrivate.setOnClickListener(v -> onPrivateClicked());
        sharingSettingsPublic.setOnClickListener(v -> onPublicClicked());
        sharingSettingsConnectionsOnly.setOnClickListener(v -> onConnectionClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_onboarding_contact_sharing;
    }

    @Override
    public void setFragment() {

    }

    @Override
    public void initResources(View view) {
        title.setText(App.data.getTranslation().contactDetails);
        text.setText(App.data.getTranslation().contactDetailsExplanationOnboardingMobile);
        phoneNumberLabel.setText(App.data.getTranslation().phoneNumber);
        emailLabel.setText(App.data.getTranslation().email);
        sharingSettingsLabel.setText(App.data.getTranslation().visibility);
        sharingSettingsPrivate.setText(App.data.getTranslation().sharingPrivate);
        sharingSettingsPublic.setText(App.data.getTranslation().sharingPublic);
        sharingSettingsConnectionsOnly.setText(App.data.getTranslation().sharingConnections);
        nextButton.setText(App.data.getTranslation().apptourNext);

        divider1.setBackgroundColor(Properties.getInstance().getGlobalColor());
        divider2.setBackgroundColor(Properties.getInstance().getGlobalColor());

        refreshSharing();

        // Without a stored user both fields stay as inflated; onNextClicked sends only the sharing
        // value, not these fields.
        if (App.data.getUser() != null) {
            email.setText(App.data.getUser().getEmail());
            phoneNumber.setText(App.data.getUser().getPhoneNumber());
        }

        enableProfileEditing();

        OnboardingMetadataEndpoint.getContainerConfig();
    }

    /**
     * Only the phone field's enabled state is set; the email field is left as the layout defines
     * it.
     */
    private void enableProfileEditing() {
        phoneNumber.setEnabled(true);
    }

    private void disableProfileEditing() {
        phoneNumber.setEnabled(false);
    }

    /**
     * Redraws the choice from scratch: every row loses its check mark, the tooltip is hidden, and
     * Next is disabled and given the grey shape with its tint cleared so the grey shows untinted.
     * With no selection it stops there. Otherwise the chosen row gets a check on its right side,
     * its tooltip appears, Next is enabled, and its background switches to the primary shape
     * re-tinted with the global color.
     */
    private void refreshSharing() {
        sharingSettingsPrivate.setCompoundDrawables(null, null, null, null);
        sharingSettingsPublic.setCompoundDrawables(null, null, null, null);
        sharingSettingsConnectionsOnly.setCompoundDrawables(null, null, null, null);
        bottomText.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);
        nextButton.setBackgroundTintList(null);
        nextButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);

        if (selectedSharingValue == null) return;

        // One drawable is tinted and attached to the selected row; the other rows were cleared
        // above, so at most one row shows a check.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_check_filled);
        UIUtils.setDrawableGlobalTint(drawable);
        switch (selectedSharingValue) {
            case PRIVATE:
                sharingSettingsPrivate.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().privateTooltip);
                nextButton.setEnabled(true);
                break;
            case PUBLIC:
                sharingSettingsPublic.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().publicTooltip);
                nextButton.setEnabled(true);
                break;
            case CONNECTIONS_ONLY:
                sharingSettingsConnectionsOnly.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().connectionsTooltip);
                nextButton.setEnabled(true);
                break;
            default:
                break;
        }
        nextButton.setBackgroundResource(R.drawable.shape_primary_cornered);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
    }

    private void onPrivateClicked(){
        selectedSharingValue = ContactSharingInfo.CONTACT_SHARING.PRIVATE;
        refreshSharing();
    }

    private void onPublicClicked(){
        selectedSharingValue = ContactSharingInfo.CONTACT_SHARING.PUBLIC;
        refreshSharing();
    }

    private void onConnectionClicked(){
        selectedSharingValue = ContactSharingInfo.CONTACT_SHARING.CONNECTIONS_ONLY;
        refreshSharing();
    }

    /**
     * Only a DISABLED value acts, moving onboarding on without showing the choice; any other value
     * is ignored, so no option is preselected from the server's answer.
     */
    @Subscribe
    public void onContactSharingInfoReceived(ContactSharingInfoReceivedEvent event) {
        if (ContactSharingInfo.CONTACT_SHARING.DISABLED == event.getContactSharingInfo().getContactSharingValue()) {
            EventBus.getDefault().post(new NextStepEvent());
        }
    }

    @Subscribe
    public void onContactSharingSettingsReceived(ContactSharingSettingsReceivedEvent event) {
        // Option keys map to rows as private, public and connection; a row whose key is missing
        // becomes GONE rather than INVISIBLE, so it takes no space.
        List<String> options = event.getContactSharingInfo().getData().getContactSharingContainer().getContactSharingOptions().getContactSharingOptions();
        sharingSettingsPrivate.setVisibility(options.contains("private") ? View.VISIBLE : View.GONE);
        sharingSettingsPublic.setVisibility(options.contains("public") ? View.VISIBLE : View.GONE);
        sharingSettingsConnectionsOnly.setVisibility(options.contains("connection") ? View.VISIBLE : View.GONE);

        // The current sharing info is requested only after the allowed options have been applied
        // here.
        OnboardingMetadataEndpoint.getContactSharingInfo();
    }

    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        // Restores the button before advancing so the screen is not left showing the spinner.
        progress.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new NextStepEvent());
    }

    @Subscribe
    public void onContactSharingInfoFailed(ApiCallFailedEvent event) {
        // ApiCallFailedEvent also reports other calls, so only a failure tagged as the
        // contact-sharing save restores the button and shows an error; other failures are ignored
        // here.
        if ("TAG_SET_CONTACT_SHARING".equals(event.getTag())) {
            progress.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            showAndLogError("Error on saving data");
        }
    }

    /**
     * Swaps Next for the progress bar so it cannot be tapped again while the save is pending; the
     * saved or failed handler swaps them back.
     */
    private void onNextClicked() {
        progress.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        OnboardingMetadataEndpoint.setContactSharingInfo(selectedSharingValue);
    }
}
