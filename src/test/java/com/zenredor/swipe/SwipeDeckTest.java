package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.ChatMessage;
import com.zenredor.util.retrofit.models.Connection;

import org.junit.Test;

import java.util.Arrays;

public class SwipeDeckTest extends SwipeFlows {
    @Test
    public void deckAnswersMatchThenEmptyDeck() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        SwipeFlingAdapterView deck = openDeck(main);
        // Ben said yes to Anna first, so he leads; Chloe is already a connection.
        assertEquals(Arrays.asList("Ben Carter", "David Evans", "Eva Fischer"), names(deck));

        // The first yes asks for confirmation; Ben's earlier yes makes it a match (the match dialog).
        press(deck, "Ben Carter", R.id.card_interested_button);
        confirm();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SwipeMatchDialogFragment.class.getName()) != null);
        DialogFragment match = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SwipeMatchDialogFragment.class.getName());
        AppHost.settle(1000);
        assertTrue(AppHost.visibleTexts(match.getView()).toString().contains("Ben Carter"));
        ((EditText) match.getView().findViewById(R.id.dialog_match_suggested_tv)).setText("Table 1 at nine?");
        match.getView().findViewById(R.id.dialog_fragment_match_message_btn).performClick();
        assertStatus(Connection.STATUS.CONNECTED, BEN);
        waitFor(() -> "Table 1 at nine?".equals(lastMessage(BEN)));
        assertEquals("Table 1 at nine?", lastMessage(BEN));

        // The first no asks for confirmation too; later answers go straight to the server.
        press(deck, "David Evans", R.id.card_skip_button);
        confirm();
        assertStatus(Connection.STATUS.SKIPPED, DAVID);
        press(deck, "Eva Fischer", R.id.card_interested_button);
        assertStatus(Connection.STATUS.INTERESTED, EVA);
        // A refill that crossed the match dialog's answer may bring Ben back; the answered ones stay out.
        assertFalse(names(deck).contains("David Evans") || names(deck).contains("Eva Fischer"));

        // The filter swipes in another joined event: the Design Summit's only other member is a connection.
        top(main).getView().findViewById(R.id.swipe_filter_btn).performClick();
        java.util.function.Predicate<View> summit = v -> v.getParent() instanceof ListView && AppHost.visibleTexts(v).contains("Design Summit");
        waitFor(() -> find(main.getWindow().getDecorView(), summit) != null);
        find(main.getWindow().getDecorView(), summit).findViewById(R.id.list_item_community_toggle_tb).performClick();
        // With no card left, the "no more" overlay under the deck shows its text.
        waitFor(() -> top(main) instanceof SwipeFragment && names(deck).isEmpty() && deck.getChildCount() == 0
                && AppHost.visibleTexts(top(main).getView()).contains("Design Summit"));
        assertEquals(Arrays.asList(), names(deck));
        String shown = AppHost.visibleTexts(top(main).getView()).toString();
        assertTrue(shown, shown.contains("Design Summit") && shown.contains("You have seen everyone at"));
    }

    /** The server's record: the last message of the conversation with this person. */
    static String lastMessage(long thingId) {
        try {
            String last = null;
            for (ChatMessage m : RetrofitApi.getInstance().getApiInterface().getChatMessagesCall(thingId).execute().body().data) {
                last = m.getMessage();
            }
            return last;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
