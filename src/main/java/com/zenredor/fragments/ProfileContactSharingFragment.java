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
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.contactsharing.ContactSharingOptions;
import com.zenredor.util.retrofit.models.ContactSharingInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Profile screen where the user changes who can see their contact details. It starts from the
 * options (ARGS_CONTACT_SHARING_SETTINGS) and the current value (ARGS_CONTACT_SHARING_INFO) the
 * profile already loaded; saving closes it.
 */
public class ProfileContactSharingFragment extends BaseFragmentNew {

    private ContactSharingInfo.CONTACT_SHARING selectedSharingValue;
    private TextView title, text, sharingSettingsLabel, phoneNumberLabel, emailLabel, bottomText;
    private TextView sharingSettingsPrivate, sharingSettingsPublic, sharingSettingsConnectionsOnly;
    private View divider1, divider2;
    private EditText email, phoneNumber;
    private Button saveButton;
    private ProgressBar progress;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_onboarding_contact_sharing;
    }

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
        saveButton = view.findViewById(R.id.next_button);
        progress = view.findViewById(R.id.progress);
        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);
        email = view.findViewById(R.id.email);
        phoneNumber = view.findViewById(R.id.phone_number);

        sharingSettingsPrivate.setOnClickListener(v -> select(ContactSharingInfo.CONTACT_SHARING.PRIVATE));
        sharingSettingsPublic.setOnClickListener(v -> select(ContactSharingInfo.CONTACT_SHARING.PUBLIC));
        sharingSettingsConnectionsOnly.setOnClickListener(v -> select(ContactSharingInfo.CONTACT_SHARING.CONNECTIONS_ONLY));
        saveButton.setOnClickListener(v -> onSaveClicked());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, title, saveButton);
        FontContainer.setFont(App.latoRegular, text, bottomText, sharingSettingsLabel, phoneNumberLabel, emailLabel,
                sharingSettingsPrivate, sharingSettingsPublic, sharingSettingsConnectionsOnly);
        title.setText(App.data.getTranslation().contactDetails);
        text.setText(App.data.getTranslation().contactDetailsExplanationMobile);
        phoneNumberLabel.setText(App.data.getTranslation().phoneNumber);
        emailLabel.setText(App.data.getTranslation().email);
        sharingSettingsLabel.setText(App.data.getTranslation().visibility);
        sharingSettingsPrivate.setText(App.data.getTranslation().sharingPrivate);
        sharingSettingsPublic.setText(App.data.getTranslation().sharingPublic);
        sharingSettingsConnectionsOnly.setText(App.data.getTranslation().sharingConnections);
        saveButton.setText(App.data.getTranslation().editProfileSaveButton);
        divider1.setBackgroundColor(Properties.getInstance().getGlobalColor());
        divider2.setBackgroundColor(Properties.getInstance().getGlobalColor());

        if (App.data.getUser() != null) {
            email.setText(App.data.getUser().getEmail());
            phoneNumber.setText(App.data.getUser().getPhoneNumber());
        }
        email.setEnabled(false);
        phoneNumber.setEnabled(false);

        if (getArguments() != null) {
            ContactSharingOptions settings = (ContactSharingOptions) getArguments().getSerializable("ARGS_CONTACT_SHARING_SETTINGS");
            if (settings != null && settings.getContactSharingOptions() != null) {
                List<String> options = settings.getContactSharingOptions();
                sharingSettingsPrivate.setVisibility(options.contains("private") ? View.VISIBLE : View.GONE);
                sharingSettingsPublic.setVisibility(options.contains("public") ? View.VISIBLE : View.GONE);
                sharingSettingsConnectionsOnly.setVisibility(options.contains("connection") ? View.VISIBLE : View.GONE);
            }
            ContactSharingInfo info = (ContactSharingInfo) getArguments().getSerializable("ARGS_CONTACT_SHARING_INFO");
            if (info != null) {
                selectedSharingValue = info.getContactSharingValue();
            }
        }
        refreshSharing();
    }

    private void select(ContactSharingInfo.CONTACT_SHARING value) {
        selectedSharingValue = value;
        refreshSharing();
    }

    /**
     * Marks the selected option and shows its explanation; save needs a selection.
     */
    private void refreshSharing() {
        sharingSettingsPrivate.setCompoundDrawables(null, null, null, null);
        sharingSettingsPublic.setCompoundDrawables(null, null, null, null);
        sharingSettingsConnectionsOnly.setCompoundDrawables(null, null, null, null);
        bottomText.setVisibility(View.INVISIBLE);
        saveButton.setEnabled(false);
        saveButton.setBackgroundTintList(null);
        saveButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);
        if (selectedSharingValue == null) {
            return;
        }
        Drawable check = getResources().getDrawable(R.drawable.ic_check_filled);
        UIUtils.setDrawableGlobalTint(check);
        TextView selected;
        String tooltip;
        switch (selectedSharingValue) {
            case PRIVATE:
                selected = sharingSettingsPrivate;
                tooltip = App.data.getTranslation().privateTooltip;
                break;
            case PUBLIC:
                selected = sharingSettingsPublic;
                tooltip = App.data.getTranslation().publicTooltip;
                break;
            case CONNECTIONS_ONLY:
                selected = sharingSettingsConnectionsOnly;
                tooltip = App.data.getTranslation().connectionsTooltip;
                break;
            default:
                return;
        }
        selected.setCompoundDrawablesWithIntrinsicBounds(null, null, check, null);
        bottomText.setText(tooltip);
        bottomText.setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
        saveButton.setBackgroundResource(R.drawable.shape_primary_cornered);
        UIUtils.setBackgroundDrawableGlobalTint(saveButton);
    }

    private void onSaveClicked() {
        progress.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        OnboardingMetadataEndpoint.setContactSharingInfo(selectedSharingValue);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        progress.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        popActivityBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactSharingInfoFailed(ApiCallFailedEvent event) {
        if ("TAG_SET_CONTACT_SHARING".equals(event.getTag())) {
            progress.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            showAndLogError("Error on saving data");
        }
    }

    @Override
    public void setFragment() {
    }
}
