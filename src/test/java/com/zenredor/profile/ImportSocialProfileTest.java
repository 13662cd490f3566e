/*
 * Imports name and picture into the onboarding flow from Facebook, then from LinkedIn. The social
 * step is put on screen by hand, each service's login is stood in by a token, and the test checks
 * what the app and server now hold. A LinkedIn token for another person is refused, and the step
 * stays on screen until Anna's own token is given.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.fragments.OnboardingSocialLoginFragment;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class ImportSocialProfileTest extends ProfileFlows {
    @Test
    public void importNameAndPictureFromFacebookThenLinkedIn() throws Exception {
        AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        OnboardingFlowActivity flow = AppHost.open(OnboardingFlowActivity.class, new Intent());
        FacebookSdk.sdkInitialize(flow.getApplicationContext());
        // A current access token stands in for a finished Facebook login, so the connect button
        // goes straight to importing the profile.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-anna", flow.getString(R.string.facebook_app_id), "fb-user",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        socialStep(flow).getView().findViewById(R.id.connect_facebook_button).performClick();
        until(() -> "Annika Berg".equals(App.data.getUser().getName()));
        AppHost.settle(300);
        // Once the import succeeds the flow has moved past the social step.
        assertFalse(step(flow) instanceof OnboardingSocialLoginFragment);
        assertEquals(App.data.getUser().getPictureUrl(), serverMe().getPictureUrl());
        assertEquals("Annika", serverMe().getFirstName());

        // A fresh flow screen is opened so that the LinkedIn round starts from its own social
        // step.
        flow = AppHost.open(OnboardingFlowActivity.class, new Intent());
        Fragment step = socialStep(flow);
        // Ben's LinkedIn account is not Anna's: refused, nothing taken over, the step stays.
        linkedInAnswers(flow, step, "li-token-ben");
        AppHost.settle(1500);
        assertEquals("Annika Berg", serverMe().getName());
        // The same fragment instance still fills the container, so the flow did not move on after
        // the refusal.
        assertEquals(step, step(flow));
        linkedInAnswers(flow, step, "li-token-anna");
        until(() -> "Anna Berg-Lund".equals(App.data.getUser().getName()));
        // Anna's LinkedIn profile overwrites the Facebook name, down to the split last name on the
        // server.
        assertEquals("Berg-Lund", serverMe().getLastName());
    }

    /** The flow's social step is switched off in the code (decideWhetherToShowSocial): put it on the flow's screen as showSocialScreen does. */
    private static Fragment socialStep(OnboardingFlowActivity flow) {
        AppHost.settle(1000);
        Fragment step = new OnboardingSocialLoginFragment();
        step.setArguments(new Bundle());
        // commitNow adds the fragment at once, so its view exists when the caller looks for
        // buttons in it.
        flow.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, step).commitNow();
        AppHost.settle(300);
        return step;
    }

    private static Fragment step(OnboardingFlowActivity flow) {
        return flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** LinkedIn's page is a web view: the app holds LinkedIn's token from there on. */
    private static void linkedInAnswers(OnboardingFlowActivity flow, Fragment step, String token) {
        // The tap opens the LinkedIn dialog fragment, which the flow adds under its class's simple
        // name; the short settle lets that happen first.
        step.getView().findViewById(R.id.connect_linkedin_button).performClick();
        AppHost.settle(300);
        ((LinkedInDialogFragment) flow.getSupportFragmentManager()
                .findFragmentByTag(LinkedInDialogFragment.class.getSimpleName())).getLogin(token);
    }
}
