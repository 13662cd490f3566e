/*
 * Checks the white-label social-first login. The start screen is the white-label main screen, and
 * Facebook connect with a primed SDK token signs in and stores the access token before the
 * start-swiping intro. The intro's button then opens the main screen with event id 1 as the
 * current container.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.NRwhitelabel.NRStartSwipingActivity;
import com.zenredor.NRwhitelabel.NRWhiteLabelMainActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class SocialFirstSignInTest extends SignInFlows {
    @Test
    public void socialFirstFacebookThenStartSwiping() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("login", "social_login_first", "1");
        Activity login = expect(NRWhiteLabelMainActivity.class, start());
        facebookAnswers(login, "fb-token-anna");
        login.findViewById(R.id.connect_facebook_button).performClick();
        Activity intro = expect(NRStartSwipingActivity.class, next(8000));
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
        AppHost.settle(1000);
        intro.findViewById(R.id.start_swiping_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(1, App.data.getContainer().getId());
    }
}
