/*
 * Signs in on the white-label start screen with a badge code and an email, sent from its toolbar
 * button with no password, and expects the main screen with user id 102.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.whitelabel.WhiteLabelMainActivity;

import org.junit.Test;

public class WhiteLabelBadgeSignInTest extends SignInFlows {
    @Test
    public void whiteLabelBadgeAndEmail() {
        backend.setConfig("general", "white_label", "1");
        Activity login = start();
        expect(WhiteLabelMainActivity.class, login);
        type(login, R.id.badge_id_et, "REG-1002");
        type(login, R.id.email_et, "ben@example.com");
        login.findViewById(R.id.toolbar_login_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(102, App.data.getUser().getId());
    }
}
