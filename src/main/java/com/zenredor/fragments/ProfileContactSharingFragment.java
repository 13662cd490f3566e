/*
 * Reuses the onboarding contact-sharing screen with the explanation text and the button label
 * swapped for profile ones. It preselects the stored option by clicking that option's view. It
 * also overrides the parent's ContactSharingInfoSavedEvent handler so that a save closes this
 * screen.
 */
package com.zenredor.fragments;

import android.view.View;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.util.retrofit.models.ContactSharingInfo;

import org.greenrobot.eventbus.Subscribe;

/**
 * The onboarding's contact-sharing step on the profile: it starts from the value the profile
 * loaded (ARGS_CONTACT_SHARING_INFO), and saving closes it.
 */
public class ProfileContactSharingFragment extends OnboardingContactSharingFragment {

    @Override
    public void initResources(View view) {
        super.initResources(view);
        ((TextView) view.findViewById(R.id.text)).setText(App.data.getTranslation().contactDetailsExplanationMobile);
        ((TextView) view.findViewById(R.id.next_button)).setText(App.data.getTranslation().editProfileSaveButton);
        // With no arguments or no stored value, no option is clicked here.
        ContactSharingInfo info = getArguments() == null ? null : (ContactSharingInfo) getArguments().getSerializable("ARGS_CONTACT_SHARING_INFO");
        if (info == null) {
            return;
        }
        // performClick fires the view's click listener, so the stored option goes through the same
        // path as a tap; an option value with no case here clicks nothing.
        switch (info.getContactSharingValue()) {
            case PRIVATE:
                view.findViewById(R.id.sharing_settings_value_private).performClick();
                break;
            case PUBLIC:
                view.findViewById(R.id.sharing_settings_value_public).performClick();
                break;
            case CONNECTIONS_ONLY:
                view.findViewById(R.id.sharing_settings_value_connections_only).performClick();
                break;
        }
    }

    @Override
    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        // Replaces the parent's reaction to a save with closing this screen.
        popActivityBackStack();
    }
}
