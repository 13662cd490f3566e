/*
 * Checks that the three sign-in forms keep their buttons disabled until the input is acceptable:
 * the email-and-password screen, the email-first screen and the create-account screen. Each form
 * is typed into step by step and the button read after every change, so both turning on and
 * turning back off are covered. Nothing here may sign the user in, so the test ends by checking
 * there is no user and no stored token.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.activities.NewLoginCreateAccountActivity;
import com.zenredor.activities.NewLoginEmailActivity;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class BadInputSignInTest extends SignInFlows {
    @Test
    public void emptyFieldsBadEmailAndShortPasswordKeepTheButtonsOff() {
        // The first screen the app shows here must be the email-and-password sign-in.
        Activity login = expect(GripLoginPassActivity.class, start());
        type(login, R.id.email, "ben@example.com");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.password, "ben-pass-2");
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // Cutting the address to its local part and @ turns the button off again, so the email
        // check runs on every edit, not once.
        type(login, R.id.email, "ben@");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());

        Activity email = AppHost.open(NewLoginEmailActivity.class, new Intent());
        assertFalse(email.findViewById(R.id.login_button).isEnabled());
        type(email, R.id.email_edit, "ben@example.com");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(1000);
        // After the press with only an email, the button is still off; a single-character password
        // is then enough to turn it on, unlike account creation.
        assertFalse(email.findViewById(R.id.login_button).isEnabled());
        type(email, R.id.password_edit, "x");
        assertTrue(email.findViewById(R.id.login_button).isEnabled());

        Activity create = AppHost.open(NewLoginCreateAccountActivity.class, new Intent());
        type(create, R.id.email_edit, "new@example.com");
        // Five characters is one short: the button stays off and the password error shows the
        // translated length message.
        type(create, R.id.password_edit, "abc12");
        assertFalse(create.findViewById(R.id.create_account_button).isEnabled());
        assertEquals(App.data.getTranslation().passwordLength, text(create, R.id.error_text_password));
        // Six characters turns the button on, and the error text is cleared to null.
        type(create, R.id.password_edit, "abc123");
        assertTrue(create.findViewById(R.id.create_account_button).isEnabled());
        assertNull(text(create, R.id.error_text_password));
        type(create, R.id.email_edit, "new@");
        assertFalse(create.findViewById(R.id.create_account_button).isEnabled());

        // None of these steps may start a session: no user object and no stored access token.
        assertNull(App.data.getUser());
        assertNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
