/*
 * Signs in through SAML single sign-on on the white-label build. Four config values make the start
 * screen the SSO screen. Its login button shows a WebView dialog that must first load the
 * backend's identity-provider login URL. A redirect carrying a token is then handed to the WebView
 * client, as the provider would send it, and it signs in the user with id 101 and stores an access
 * token.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.whitelabel.SSOActivity;

import org.junit.Test;

public class SamlSsoSignInTest extends SignInFlows {
    @Test
    public void samlSso() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("sso", "enabled", "1");
        backend.setConfig("sso", "protocol", "saml");
        backend.setConfig("sso", "idp_name", "corp");
        FragmentActivity sso = (FragmentActivity) expect(SSOActivity.class, start());
        sso.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1000);
        WebView page = (WebView) sso.getSupportFragmentManager().findFragmentByTag("SSOLoginFragmentDialog").getView();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.baseUrl() + "sso/idp/login"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/sso/done?token=sso-token-anna");
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(101, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
