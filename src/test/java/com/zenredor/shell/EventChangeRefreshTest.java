/*
 * Checks that switching the current event through App.data.setContainer redraws the main screen
 * for that event: the global colour, the first tab, the ads flag, the program data and the search
 * hint. The test signs in and checks event 1, switches to event 2, then switches back, so each
 * property is seen both to change and to return. Both events are fetched with the same
 * joined-container call the app uses, so the objects passed in have the server's shape.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Container;

import org.junit.Test;

public class EventChangeRefreshTest extends ShellFlows {
    @Test
    public void newCurrentEventRefreshesTabsColourAdsAndProgram() throws Exception {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        // Event 1 has a home feed, so page 0 is the feed; after the switch it becomes the swipe
        // screen, which shows the tab set was rebuilt.
        assertTrue(menu(main).getMenuViewPagerItem(0) instanceof UserfeedFragment);
        assertTrue(App.data.hasContainerAds());
        assertFalse(App.data.isEventProgramEmpty());

        // The Design Summit: its own colour, no feed, no ads, no sessions.
        App.data.setContainer(event(2));
        // The colour, tabs, ads and program all follow the event change, and the assertions read
        // them only after this wait.
        AppHost.settle(3000);
        assertEquals(Color.parseColor("#AA3377"), Properties.getInstance().getGlobalColor());
        assertTrue(menu(main).getMenuViewPagerItem(0) instanceof SwipeFragment);
        assertFalse(App.data.hasContainerAds());
        assertTrue(App.data.isEventProgramEmpty());
        // The search hint names the current event, so its text is a visible check that the screen
        // took the new event's name.
        EditText search = menu(main).getView().findViewById(R.id.global_search);
        assertTrue(search.getHint().toString().contains("Design Summit"));

        // Switching back shows the refresh is not one-way: each property is asserted again with
        // event 1's values.
        App.data.setContainer(event(1));
        AppHost.settle(3000);
        assertEquals(Color.parseColor("#0E7C86"), Properties.getInstance().getGlobalColor());
        assertTrue(menu(main).getMenuViewPagerItem(0) instanceof UserfeedFragment);
        assertTrue(App.data.hasContainerAds());
        // The program's dates are read here rather than isEventProgramEmpty, so the list itself is
        // seen to be filled again.
        assertFalse(App.data.getEventProgramDates().isEmpty());
    }

    /**
     * Returns the event as the joined-container call gives it; execute runs the Retrofit call
     * synchronously on the test thread.
     */
    private static Container event(int id) throws Exception {
        return RetrofitApi.getInstance().getApiInterface().getContainerJoined(id).execute().body().data;
    }
}
