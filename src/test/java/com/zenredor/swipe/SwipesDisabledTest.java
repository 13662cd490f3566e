/*
 * Turns swipe answers off in the backend's "general" config before Anna signs in, then answers Ben
 * yes and David no on the deck, confirming each. It checks that both cards leave the deck but no
 * match dialog opens and the server records no status for either person.
 */
package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.models.Connection;

import org.junit.Test;

public class SwipesDisabledTest extends SwipeFlows {
    @Test
    public void withSwipesDisabledCardsLeaveButNoAnswerIsSent() {
        AppHost.backend().setConfig("general", "swipes_enabled", "0");
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        SwipeFlingAdapterView deck = openDeck(main);
        press(deck, "Ben Carter", R.id.card_interested_button);
        confirm();
        press(deck, "David Evans", R.id.card_skip_button);
        confirm();
        waitFor(() -> "Eva Fischer".equals(names(deck).get(0)));
        // After Eva reaches the top, the looper runs 1.5 s more, so a late answer request or match
        // dialog would have time to arrive before the checks below.
        AppHost.settle(1500);
        assertEquals("Eva Fischer", names(deck).get(0));
        // Ben's earlier yes would have made a match: neither the dialog nor an answer comes.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SwipeMatchDialogFragment.class.getName()));
        // Read directly rather than through assertStatus: NONE holds from the start, so waiting
        // for it would prove nothing.
        assertEquals(Connection.STATUS.NONE, status(BEN));
        assertEquals(Connection.STATUS.NONE, status(DAVID));
    }
}
