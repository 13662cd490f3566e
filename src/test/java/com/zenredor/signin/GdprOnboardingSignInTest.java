/*
 * Checks that a signed-in user who has not yet given consent is sent through onboarding, and that
 * finishing it records consent on the server. The feed card opens the onboarding flow, and the
 * test answers each metadata question with its first value until the contact-sharing step appears.
 * It then skips that step, starts networking and asks the API directly whether consent was seen.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenredor.R;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.fragments.OnboardingContactSharingFragment;
import com.zenredor.fragments.OnboardingMetadataFragment;
import com.zenredor.swipe.SwipeFlows;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;

public class GdprOnboardingSignInTest extends SignInFlows {
    @Test
    public void gdprCheckOpensOnboarding() throws Exception {
        // His event has a home feed, so the consent check waits for the swipe screen that its card opens.
        SwipeFlows.tapFeedCard(AppHost.signIn("ben@example.com", "ben-pass-2"), "People to meet");
        FragmentActivity flow = (FragmentActivity) expect(OnboardingFlowActivity.class, next(8000));
        AppHost.settle(1500);
        Fragment step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int answered = 0;
        // At most five questions are answered, so a flow that never reaches contact sharing fails
        // the assertion below instead of looping. Each pass reads the container again because
        // pressing next swaps the fragment.
        for (; answered < 5 && step instanceof OnboardingMetadataFragment; answered++) {
            ((ViewGroup) step.getView().findViewById(R.id.available_values_container)).getChildAt(0).performClick();
            step.getView().findViewById(R.id.next_button).performClick();
            AppHost.settle(1000);
            step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        assertTrue(answered > 0 && step instanceof OnboardingContactSharingFragment);
        flow.findViewById(R.id.button_skip).performClick();
        AppHost.settle(500);
        step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        step.getView().findViewById(R.id.start_networking_button).performClick();
        AppHost.settle(1000);
        assertTrue(flow.isFinishing());
        assertTrue(RetrofitApi.getInstance().getApiInterface().getConsentInfo().execute().body().data.hasSeenConsent());
    }
}
