package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends SwipeFlows {
    @Test
    public void connectDisconnectSkipUnswipeAndContactDetails() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        SwipeFlingAdapterView deck = openDeck(main);

        // Connect: Ben said yes first, so Anna's yes on his profile makes a connection.
        View card = openProfile(main, deck, "Ben Carter");
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_buttons_main_ll).getVisibility());
        // His contact details are for connections only.
        waitFor(() -> App.data.getThingContactInfo((int) BEN) != null);
        assertFalse(profileCards(main).getSelectedView().findViewById(R.id.email).isShown());
        press(profileCards(main), "Ben Carter", R.id.card_interested_button);
        assertStatus(Connection.STATUS.CONNECTED, BEN);

        // Disconnect through "more" on the connected profile.
        card = openProfile(main, deck, "Ben Carter");
        assertEquals(View.GONE, card.findViewById(R.id.card_buttons_main_ll).getVisibility());
        card.findViewById(R.id.card_icons_more_btn).performClick();
        AppHost.settle(500);
        androidx.appcompat.app.AlertDialog more = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        more.getListView().performItemClick(null, 0, 0);
        AppHost.settle(500);
        confirm();
        assertStatus(Connection.STATUS.NONE, BEN);
        main.popBackStack();
        AppHost.settle(500);

        // Skip David on his profile, then take the skip back with the status button.
        openProfile(main, deck, "David Evans");
        press(profileCards(main), "David Evans", R.id.card_skip_button);
        assertStatus(Connection.STATUS.SKIPPED, DAVID);
        undo(openProfile(main, deck, "David Evans"));
        assertStatus(Connection.STATUS.NONE, DAVID);
        main.popBackStack();

        // Interest is taken back the same way (through its own request).
        openProfile(main, deck, "Eva Fischer");
        press(profileCards(main), "Eva Fischer", R.id.card_interested_button);
        assertStatus(Connection.STATUS.INTERESTED, EVA);
        undo(openProfile(main, deck, "Eva Fischer"));
        assertStatus(Connection.STATUS.NONE, EVA);

        // Eva shares her contact details publicly in this event; a tap copies her email.
        waitFor(() -> profileCards(main).getSelectedView().findViewById(R.id.email).isShown());
        TextView email = profileCards(main).getSelectedView().findViewById(R.id.email);
        assertEquals("eva@example.com", email.getText().toString());
        email.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("eva@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Presses the status button (Interested / Skipped) and confirms taking the answer back. */
    static void undo(View card) {
        TextView status = card.findViewById(R.id.interested_status_button);
        assertTrue(status.isShown());
        status.performClick();
        AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
        undo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
    }

    /** Taps the deck's card of this person (a touch without a move) and waits for the profile to load. */
    static View openProfile(MainFragmentActivity main, SwipeFlingAdapterView deck, String name) {
        waitFor(() -> top(main) == null || !(top(main) instanceof ThingPopupFragment));
        // Cards above it are skipped (the deck's first skip asks for confirmation).
        while (!name.equals(((User) deck.getAdapter().getItem(0)).getName())) {
            deck.getTopCardListener().selectLeft();
            AppHost.settle(800);
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                confirm();
            }
        }
        waitFor(() -> deck.getSelectedView() != null && deck.getSelectedView().getParent() != null);
        View top = deck.getSelectedView();
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> profileCards(main) != null && profileCards(main).getSelectedView() != null
                && AppHost.visibleTexts(profileCards(main)).contains(name));
        AppHost.settle(500);
        return profileCards(main).getSelectedView();
    }

    static SwipeFlingAdapterView profileCards(MainFragmentActivity main) {
        if (!(top(main) instanceof ThingPopupFragment) || top(main).getView() == null) {
            return null;
        }
        return top(main).getView().findViewById(R.id.activity_tutorial_sfav);
    }
}
