/*
 * Checks that a mutual interest shows the match dialog and that its request-meeting button opens
 * meeting creation for the matched user. The test presses interested on one card of the deck,
 * confirms, and waits for the dialog by its class-name tag and for the meeting button to show. It
 * then expects the connection to be connected. After the tap it expects a meeting form whose user
 * argument carries that user's id, while the dialog leaves.
 */
package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.User;

import org.junit.Test;

public class MatchDialogTest extends SwipeFlows {
    @Test
    public void matchDialogRequestsAMeeting() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        SwipeFlingAdapterView deck = openDeck(main);
        press(deck, "Ben Carter", R.id.card_interested_button);
        confirm();
        String tag = SwipeMatchDialogFragment.class.getName();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment match = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        View meet = match.getView().findViewById(R.id.dialog_fragment_match_request_meeting_btn);
        // The meeting button shows once the server finds a free slot for both.
        waitFor(() -> meet.getVisibility() == View.VISIBLE && !AppHost.visibleTexts(match.getView()).isEmpty());
        assertEquals(View.VISIBLE, meet.getVisibility());
        assertStatus(Connection.STATUS.CONNECTED, BEN);

        meet.performClick();
        waitFor(() -> top(main) instanceof CreateMeetingFragment);
        assertTrue(top(main) instanceof CreateMeetingFragment);
        assertEquals(BEN, ((User) top(main).getArguments().getSerializable("user")).getId().longValue());
        // Either state passes: a dialog still being removed, or one already gone.
        assertTrue(match.isRemoving() || !match.isAdded());
    }
}
