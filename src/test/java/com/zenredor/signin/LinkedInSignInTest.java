/*
 * Signs in through LinkedIn without loading a real page. The login screen's LinkedIn button shows
 * a dialog fragment whose view is a WebView, and the test gives that WebView's client the
 * configured redirect URI with a code, as LinkedIn would. The app then finishes sign-in and opens
 * the main screen with the matching email and a stored access token.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class LinkedInSignInTest extends SignInFlows {
    @Test
    public void linkedInPageRedirectWithCodeSignsInBen() {
        Activity login = expect(GripLoginPassActivity.class, start());
        login.findViewById(R.id.button_linkedin).performClick();
        // The dialog is looked up by its class's simple name as tag, so it has to be committed
        // during this pause.
        AppHost.settle(200);
        LinkedInDialogFragment dialog = (LinkedInDialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag(LinkedInDialogFragment.class.getSimpleName());
        // LinkedIn's page (a host) redirects with Ben's code; the app exchanges it through linkedin/access_token.
        WebView page = (WebView) dialog.getView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, login.getString(R.string.linkedin_redirect_uri) + "?code=li-code-ben");
        expect(MainFragmentActivity.class, next(8000));
        assertEquals("ben@example.com", App.data.getUser().getEmail());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }
}
