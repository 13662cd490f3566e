/*
 * Opens the tutorial deck after signing in and swipes every card left in turn; the screen must be
 * finishing once the last card is gone.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.tutorial.TutorialActivity;

import org.junit.Test;

public class TutorialCardsSignInTest extends SignInFlows {
    @Test
    public void tutorialCardsUntilSwipedAway() {
        signIn("anna@example.com", "anna-pass-1");
        Activity screen = AppHost.open(TutorialActivity.class, new Intent());
        AppHost.settle(1500);
        SwipeFlingAdapterView deck = screen.findViewById(R.id.activity_tutorial_sfav);
        // The count is read once, before any swipe, so the loop swipes exactly as many cards as
        // were loaded at the start.
        int cards = deck.getAdapter().getCount();
        assertTrue(cards > 0);
        for (int i = 0; i < cards; i++) {
            deck.getTopCardListener().selectLeft();
            AppHost.settle(500);
        }
        assertTrue(screen.isFinishing());
    }
}
