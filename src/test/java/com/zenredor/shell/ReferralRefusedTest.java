/*
 * Checks that a referral to a private event, raised while the main screen runs, shows one
 * invitation dialog and keeps it open when joining is refused. The test sets the event to open,
 * takes the screen through pause, stop, restart, start and resume as a return to the app would,
 * then sends the broadcast that opens the dialog. The server's current event for the user must
 * stay event 1.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReferralRefusedTest extends ShellFlows {
    @Test
    public void referralWhileRunningToAPrivateEventStaysOpenWhenRefused() throws Exception {
        MainFragmentActivity main = signIn("ben@example.com", "ben-pass-2");
        // As the Branch listener does when a link to the private Design Summit arrives while the main screen runs.
        App.getInstance().firstCommunityToOpen = 2;
        // The user had left the app and come back, which starts the screen again.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The lifecycle calls run in this order so the screen takes the same resume path as after
        // the user comes back.
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OPEN_REFERRAL_DIALOG"));
        AppHost.settle(2000);
        Dialog referral = ShadowDialog.getLatestDialog();
        assertShows(referral.getWindow().getDecorView(), "You were invited to join Design Summit");
        // Counting the showing dialogs with this text catches a second copy raised by the resume
        // and the broadcast together; exactly one is allowed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && AppHost.visibleTexts(d.getWindow().getDecorView()).contains("You were invited to join Design Summit")).count());
        referral.findViewById(R.id.gripexplain_btn).performClick();
        AppHost.settle(2000);
        assertTrue(referral.isShowing());
        // Read from the server rather than App.data, so the refused join is seen to leave the
        // user's current event unchanged.
        assertEquals(1, RetrofitApi.getInstance().getApiInterface().getMeCall().execute().body().data.getCurrentContainerId());
    }
}
