/*
 * Covers both ways a signed-in session ends: the sign-out row in More confirmed in its dialog, and
 * a session ended on the server so the next request is refused. After each, the user must be
 * cleared and the launcher started again. After the first, the stored access token must also be
 * gone while the loaded translations stay.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends ShellFlows {
    @Test
    public void signOutFromMoreAndOnAnObsoleteToken() throws Exception {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        AppHost.moreRow(main, R.id.fragment_more_sign_out_fl).performClick();
        // The confirmation is the most recently shown dialog; its right button is the one that
        // confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_nalert_right_btn).performClick();
        // Signed out: back at the launcher and the sign-in screen, the user and token gone, the texts kept.
        assertNull(App.data.getUser());
        // A kept translation field shows that sign-out clears the user but not the loaded texts.
        assertNotNull(App.data.getTranslation().utilCancel);
        assertFalse(App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"));
        // The finished main screen is taken through pause, stop and destroy by hand before the
        // next screen is opened.
        destroyFinished(main);
        assertTrue(AppHost.openStarted() instanceof LauncherMainActivity);
        Activity login = AppHost.next(8000);
        assertTrue(login instanceof GripLoginPassActivity);

        // Signed in again, the server ends the session: the next request answers 412 and signs out.
        ((EditText) login.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("anna-pass-1");
        login.findViewById(R.id.btn_login).performClick();
        // opened skips left-over screens started earlier and returns the main screen this second
        // sign-in starts.
        main = opened(MainFragmentActivity.class);
        AppHost.settle(2500);
        String token = App.data.getUser().getAccessToken();
        // Ends the session on the server with the current token behind the app's back; the chats
        // tab click then makes the request that is refused.
        RetrofitApi.getInstance().getNonVersionedApiInterface().logoutSso(token, "101").execute();
        View menu = menu(main).getView();
        menu.findViewById(R.id.toolbar_chats_fl).performClick();
        AppHost.settle(2000);
        assertNull(App.data.getUser());
        destroyFinished(main);
        assertTrue(opened(LauncherMainActivity.class) instanceof LauncherMainActivity);
    }
}
