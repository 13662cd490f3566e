/*
 * Checks that bad credentials leave no user signed in on each login path tried. On the classic
 * screen a wrong password and an unknown email each show their own error. A Facebook token for an
 * account the server lacks leaves the button usable with the progress hidden. The version-2 email
 * screen shows the translated wrong-password text. An unknown email there falls through to the
 * badge screen, where an unknown badge shows the badge error.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.activities.NewLoginBadgeActivity;
import com.zenredor.activities.NewLoginEmailActivity;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class RefusedSignInTest extends SignInFlows {
    @Test
    public void wrongPasswordUnknownEmailAndUnknownBadgeAreRefused() {
        Activity login = expect(GripLoginPassActivity.class, start());
        type(login, R.id.email, "anna@example.com");
        // This email signs in elsewhere with a different password, so this attempt must end in the
        // wrong-credentials text.
        type(login, R.id.password, "anna-pass-2");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1500);
        assertTrue(AppHost.visibleTexts(login.getWindow().getDecorView()).contains("wrong credentials"));
        // Only the email changes here; the wrong password stays in its field.
        type(login, R.id.email, "nobody@example.com");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1500);
        assertTrue(AppHost.visibleTexts(login.getWindow().getDecorView()).contains("unknown email"));
        assertNull(App.data.getUser());
        // Facebook answers with an account the server does not know: the user can try again.
        facebookAnswers(login, "fb-token-nobody");
        login.findViewById(R.id.button_facebook).performClick();
        AppHost.settle(1500);
        assertTrue(login.findViewById(R.id.button_facebook).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.progress_container).getVisibility());
        assertNull(App.data.getUser());

        backend.setConfig("login", "version", "2");
        start().findViewById(R.id.login_button).performClick();
        Activity email = expect(NewLoginEmailActivity.class, next(100));
        type(email, R.id.email_edit, "anna@example.com");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(1000);
        type(email, R.id.password_edit, "anna-pass-2");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(1000);
        assertEquals(App.data.getTranslation().gripLoginIncorrect, text(email, R.id.error_text));

        Activity other = AppHost.open(NewLoginEmailActivity.class, new Intent());
        type(other, R.id.email_edit, "nobody@example.com");
        // For an address the server does not know, the version-2 screen moves on to the badge
        // screen instead of asking for a password.
        other.findViewById(R.id.login_button).performClick();
        Activity badge = expect(NewLoginBadgeActivity.class, next(8000));
        type(badge, R.id.badge_edit, "REG-9999");
        badge.findViewById(R.id.arrow_icon).performClick();
        AppHost.settle(1000);
        assertEquals(App.data.getTranslation().loginBadgeError1, text(badge, R.id.error_text));
        assertNull(App.data.getUser());
    }
}
