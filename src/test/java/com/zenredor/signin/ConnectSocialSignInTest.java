/*
 * Checks that a user already identified by badge code and email can link Facebook and reach the
 * main screen. The test skips the badge screens by posting that pair straight to the API and
 * keeping the answer as the app's temporary user. It then opens the connect screen directly,
 * primes the Facebook SDK with a token and presses connect.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.postmodels.PostRefidAndEmail;
import com.zenredor.whitelabel.SocialMediaConnectActivity;

import org.junit.Test;

public class ConnectSocialSignInTest extends SignInFlows {
    @Test
    public void connectFacebookAfterBadgeLogin() {
        // toBlocking().first() waits for the observable's first emission, so tempUser is set
        // before the connect screen opens.
        App.getInstance().tempUser = RetrofitApi.getInstance().getApiInterface()
                .postRefidAndEmail(App.data.getGripToken(), new PostRefidAndEmail("REG-1003", "chloe@example.com")).toBlocking().first().data;
        Activity connect = AppHost.open(SocialMediaConnectActivity.class, new Intent());
        facebookAnswers(connect, "fb-token-chloe");
        connect.findViewById(R.id.connect_facebook_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(103, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
        assertEquals(App.data.getUser().getAccessToken(), App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
