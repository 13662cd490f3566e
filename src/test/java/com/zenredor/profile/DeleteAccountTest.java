/*
 * Deletes the signed-in user's account from the More screen, confirms the dialog and waits for the
 * completion toast in the user's language. It then checks that the main screen finishes, that the
 * launcher is the next screen started, and that the server no longer knows the email address.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.newlogin.BodyEmail;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeleteAccountTest extends ProfileFlows {
    @Test
    public void deleteMyAccountFromMoreSignsOutAndTheAccountIsGone() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        AppHost.moreRow(main, R.id.fragment_more_delete_button).performClick();
        // The right button of the newest dialog is the one that goes ahead with the deletion,
        // since that dialog is what the More row just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nalert_right_btn).performClick();
        String deleted = App.data.getTranslation().editProfileDeleteCompleted;
        // The toast text is compared with the translation rather than a literal, so the wait holds
        // whatever language the app loaded.
        until(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(main.isFinishing());
        assertEquals(LauncherMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A 404 from the server for the deleted address shows the account is gone on the server,
        // not only signed out on the device.
        assertEquals(404, RetrofitApi.getInstance().getApiInterface().verifyEmail(new BodyEmail("anna@example.com")).execute().code());
    }
}
