/*
 * Signs in with email and password on the white-label build when SSO uses the proprietary
 * protocol, which makes the start screen the SSO login form. The error text must start hidden,
 * since text returns null for a view that is not visible. The credentials must then reach the main
 * screen and store an access token.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.whitelabel.WhiteLabelSSOLoginPassActivity;

import org.junit.Test;

public class WhiteLabelSsoSignInTest extends SignInFlows {
    @Test
    public void whiteLabelSsoUserAndPassword() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("sso", "enabled", "1");
        backend.setConfig("sso", "protocol", "proprietary");
        backend.setConfig("sso", "idp_name", "corp");
        Activity login = expect(WhiteLabelSSOLoginPassActivity.class, start());
        assertNull(text(login, R.id.error_tv));
        type(login, R.id.email, "chloe@example.com");
        type(login, R.id.password, "chloe-pass-3");
        login.findViewById(R.id.btn_login).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(103, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
