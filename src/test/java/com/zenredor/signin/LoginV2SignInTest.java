/*
 * Walks the version-2 email-first login. The email screen first checks the address, then its
 * forgot-password button opens a reset-link screen whose send must show a success text. Last, the
 * same email screen, still open behind, takes the password and signs in.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.NewLoginEmailActivity;
import com.zenredor.activities.NewLoginEmailLinkActivity;
import com.zenredor.activities.NewLoginWelcomeActivity;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class LoginV2SignInTest extends SignInFlows {
    @Test
    public void loginV2EmailThenPasswordAndResetLink() {
        backend.setConfig("login", "version", "2");
        Activity welcome = start();
        expect(NewLoginWelcomeActivity.class, welcome);
        welcome.findViewById(R.id.login_button).performClick();
        Activity email = next(100);
        expect(NewLoginEmailActivity.class, email);
        type(email, R.id.email_edit, "anna@example.com");
        email.findViewById(R.id.login_button).performClick();
        // The pause lets the address check answer before the forgot-password button is pressed.
        AppHost.settle(800);
        email.findViewById(R.id.forgot_password_button).performClick();
        Activity link = next(100);
        expect(NewLoginEmailLinkActivity.class, link);
        link.findViewById(R.id.send_button).performClick();
        AppHost.settle(800);
        assertNotNull(text(link, R.id.success_text));

        // The email activity is still held from earlier, so the password goes into its field
        // rather than the link screen's.
        type(email, R.id.password_edit, "anna-pass-1");
        email.findViewById(R.id.login_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
        assertEquals(101, App.data.getUser().getId());
    }
}
