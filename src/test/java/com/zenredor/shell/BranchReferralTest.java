/*
 * Simulates opening a Branch referral link on a white-label build. The fake Branch service answers
 * a session open that carries the link with the link's data. The launcher's screen is restarted
 * with the link intent, and the user signs in by badge and email. The test checks that the linked
 * user's profile and the referral dialog show, and that accepting the dialog makes community 2
 * active on the device and the server.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.whitelabel.WhiteLabelMainActivity;

import io.branch.referral.Branch;
import io.branch.referral.PrefHelper;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


public class BranchReferralTest extends ShellFlows {
    /**
     * The link the fake service expects in a request and returns in each answer.
     */
    static final String LINK = "https://zenredor.app.link/x";

    /** Branch's service as the SDK meets it: an open that carries the link is answered with the link's data. */
    static class LinkService extends BranchRemoteInterface {
        /**
         * Link data returned only when the posted payload contains LINK.
         */
        private final JSONObject data;

        LinkService(JSONObject data) {
            this.data = data;
        }

        @Override
        public BranchResponse doRestfulGet(String url) {
            // GETs are answered with an empty object and status 200.
            return new BranchResponse("{}", 200);
        }

        @Override
        public BranchResponse doRestfulPost(String url, JSONObject payload) {
            try {
                // The answer carries fixed session, identity and fingerprint ids. Slashes are
                // unescaped before the check because org.json may write "/" as "\/" in URLs, which
                // would make contains(LINK) fail.
                JSONObject answer = new JSONObject().put("session_id", "s1").put("identity_id", "i1")
                        .put("device_fingerprint_id", "d1").put("link", LINK)
                        .put("data", payload.toString().replace("\\/", "/").contains(LINK) ? data.toString() : "{\"+clicked_branch_link\":false}");
                return new BranchResponse(answer.toString(), 200);
            } catch (Exception e) {
                // A JSON failure is rethrown unchecked, since the overridden method declares no
                // checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void branchLinkOpensReferralDialogAndProfile() throws Exception {
        // The white-label flag makes the launcher hand over to WhiteLabelMainActivity.
        backend.setConfig("general", "white_label", "1");
        PrefHelper.getInstance(App.getInstance()).setBranchKey("key_test_zenredor");
        LinkService branch = new LinkService(new JSONObject().put("+clicked_branch_link", true).put("CommunityProfile", "2"));
        // Branch.getInstance() is given the fake service, so no request leaves the test.
        Branch.getInstance().setBranchRemoteInterface(branch);

        AppHost.open(LauncherMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The launcher starts its next screen after some delay, so the looper is advanced in 100
        // ms steps until a started activity appears.
        while (shadowOf(App.getInstance()).peekNextStartedActivity() == null) {
            AppHost.settle(100);
        }
        Intent started = shadowOf(App.getInstance()).getNextStartedActivity();
        ActivityController<WhiteLabelMainActivity> screen = Robolectric.buildActivity(WhiteLabelMainActivity.class, started).setup();
        AppHost.settle(1000);
        // The user taps the link elsewhere: it brings the sign-in screen back with the link's intent.
        screen.pause().stop();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).putExtra("branch", LINK)
               .putExtra("branch_data", "{\"userid\":\"103\"}");
        // Pause, stop, new intent, restart and resume replay what the system does when a link
        // brings a stopped screen back.
        screen.newIntent(link).restart().resume();
        AppHost.settle(3000);
        Activity login = screen.get();
        // CommunityProfile "2" in the link's data becomes the first community to open.
        assertEquals(2, App.getInstance().firstCommunityToOpen);
        ((EditText) login.findViewById(R.id.badge_id_et)).setText("REG-1001");
        ((EditText) login.findViewById(R.id.email_et)).setText("anna@example.com");
        login.findViewById(R.id.toolbar_login_button).performClick();
        // The main screen must start within 8 s of the sign-in tap.
        MainFragmentActivity main = (MainFragmentActivity) AppHost.next(8000);
        AppHost.settle(3000);
        // The link's user profile opens, and the referral dialog offers the linked event.
        assertTrue(top(main) instanceof ThingPopupFragment);
        assertShows(top(main).getView(), "Chloe Dupont");
        Dialog referral = ShadowDialog.getLatestDialog();
        assertShows(referral.getWindow().getDecorView(), "You were invited to join Design Summit");
        // The dialog's button accepts the invitation.
        referral.findViewById(R.id.gripexplain_btn).performClick();
        AppHost.settle(2000);
        assertFalse(referral.isShowing());
        assertEquals(2, App.data.getSwipeActiveCommunity().getId());
        // The pending community goes back to -1 once used, and the server's current container
        // becomes 2.
        assertEquals(-1, App.getInstance().firstCommunityToOpen);
        assertEquals(2, RetrofitApi.getInstance().getApiInterface().getMeCall().execute().body().data.getCurrentContainerId());
    }
}
