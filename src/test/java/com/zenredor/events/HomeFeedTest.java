/*
 * Signs Anna in and checks the Home tab's feed in three ways: the order of its blocks by their
 * texts, that tapping each of four blocks pushes its own screen, and that selecting Home again
 * shows a feed fetched after a server change. The private open helper makes each tap. It climbs
 * from the given view to the nearest ancestor with a click listener, clicks it, waits for the
 * expected screen on top, and pops it so the next tap starts from the feed again.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;

public class HomeFeedTest extends EventsFlows {
    @Test
    public void feedBlocksInOrderTheirActionsAndTheRefreshOnTheHomeTab() throws Exception {
        MainFragmentActivity main = signInAnna();
        ViewGroup blocks = find(main, UserfeedFragment.class).getView().findViewById(R.id.feeditems_container);
        String shown = texts(blocks);
        // Only the start and end of the joined text are fixed, so blocks in between can vary; the
        // message argument prints the whole text when an assertion fails.
        assertTrue(shown, shown.startsWith("Welcome to Future Tech Expo|Your sessions|Opening keynote: How people meet|"));
        assertTrue(shown, shown.endsWith("|Interested in you|Ben Carter|Investor at Harbour Ventures"));

        // Each open call pops back to the feed, so the same blocks reference is used for the next
        // row lookup.
        open(main, row(blocks, "Ben Carter").findViewById(R.id.item_title), ThingPopupFragment.class);
        open(main, row(blocks, "Opening keynote").findViewById(R.id.item_title), SessionDetailsFragment.class);
        open(main, row(blocks, "Interested in you").findViewById(R.id.homefeed_item_button_container), ListProfileFragment.class);
        open(main, row(blocks, "Your sessions").findViewById(R.id.homefeed_item_button_container), ScheduleFragment.class);

        // Once Anna has answered Ben, the feed loaded when the Home tab is selected again no longer lists him.
        RetrofitApi.getInstance().getApiInterface().postAnswer(1, "no", 102).execute();
        // Going to More first means the Home click below is a fresh tab selection; the settle lets
        // More show before Home is tapped.
        main.findViewById(R.id.toolbar_more_fl).performClick();
        AppHost.settle(1000);
        main.findViewById(R.id.toolbar_home_fl).performClick();
        // Waits on the whole fragment view, then re-reads the container; with Ben's lines gone,
        // the text ends at the heading.
        until(() -> texts(find(main, UserfeedFragment.class).getView()).endsWith("|Interested in you"));
        blocks = find(main, UserfeedFragment.class).getView().findViewById(R.id.feeditems_container);
        assertTrue(texts(blocks), texts(blocks).endsWith("|Interested in you"));
    }

    private static void open(MainFragmentActivity main, View item, Class<?> screen) {
        View clickable = item;
        // Rows may carry their listener on an ancestor of the title or button view, so the loop
        // climbs until the first view that has one.
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        until(() -> screen.isInstance(top(main)));
        AppHost.settle(500);
        assertEquals(screen, top(main).getClass());
        // Popping returns to the feed; the settle lets the pop finish before the caller taps the
        // next row.
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(800);
    }
}
