/*
 * Checks the badge reminder on the white-label login: with white_label at 1 the start screen
 * offers badge retrieval, and sending an email from there must open the confirmation screen within
 * 8000 ms.
 */
package com.zenredor.signin;

import android.app.Activity;

import com.zenredor.R;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.activities.BadgeSentActivity;

import org.junit.Test;

public class BadgeReminderSignInTest extends SignInFlows {
    @Test
    public void badgeReminderFromWhiteLabelLogin() {
        backend.setConfig("general", "white_label", "1");
        start().findViewById(R.id.badge_retrieve_button).performClick();
        Activity retrieval = next(100);
        expect(BadgeRetrievalActivity.class, retrieval);
        type(retrieval, R.id.email_et, "eva@example.com");
        retrieval.findViewById(R.id.receive_badge_btn).performClick();
        expect(BadgeSentActivity.class, next(8000));
    }
}
