/*
 * Walks the version-2 sign-in path where a new user claims a registration badge and then creates
 * an account. The welcome screen's create-account button leads to the badge screen, and a badge
 * code sent from there leads to the account form; email and password then reach the main screen.
 * The login version comes from the backend config, which the @After in SignInFlows sets back to 1.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.NewLoginBadgeActivity;
import com.zenredor.activities.NewLoginCreateAccountActivity;

import org.junit.Test;

public class BadgeClaimSignInTest extends SignInFlows {
    @Test
    public void claimBadgeAndCreateAccount() {
        backend.setConfig("login", "version", "2");
        start().findViewById(R.id.create_account_button).performClick();
        Activity badge = next(100);
        expect(NewLoginBadgeActivity.class, badge);
        type(badge, R.id.badge_edit, "REG-1004");
        badge.findViewById(R.id.arrow_icon).performClick();
        Activity create = next(8000);
        expect(NewLoginCreateAccountActivity.class, create);
        // The success container must start hidden; isShown is false when the view or any of its
        // ancestors is not visible.
        assertFalse(create.findViewById(R.id.login_success_container).isShown());
        type(create, R.id.email_edit, "david@example.com");
        type(create, R.id.password_edit, "david-pass-4");
        create.findViewById(R.id.create_account_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(104, App.data.getUser().getId());
    }
}
