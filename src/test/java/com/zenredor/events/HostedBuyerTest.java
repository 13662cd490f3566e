/*
 * Checks how the main screen's pager pages and top bar follow the hosted-buyer phase for a user
 * whose event has not opened meeting scheduling. After sign-in it asserts the info fragment on
 * pages 0 and 3, hidden search and event icons, and, on More, the interester section shown while
 * the event-specific items are gone. The phase helper then replaces the hosted-buyer info in the
 * shared App.data, posts HostedBuyerInfoLoaded on the default EventBus and taps Home. The test
 * checks the closed-scheduled and then closed-unscheduled phases in turn, each starting from the
 * state the previous one left.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.hostedbuyer.HostedBuyerInfoLoaded;
import com.zenredor.fragments.HostedBuyerInfoFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class HostedBuyerTest extends EventsFlows {
    @Test
    public void hostedBuyerTabsByPhase() throws Exception {
        // Felix is a hosted buyer of the Open Data Forum, whose meeting scheduling has not opened.
        MainFragmentActivity main = AppHost.signIn("felix@example.com", "felix-pass-1");
        MenuFragment menu = find(main, MenuFragment.class);
        // Page 0 only becomes the info fragment once the hosted-buyer mode has arrived after
        // sign-in; the extra settle lets the rest of the screen catch up before the assertions.
        until(() -> menu.getMenuViewPagerItem(0) instanceof HostedBuyerInfoFragment);
        AppHost.settle(1000);
        assertEquals("hosted_buyer", App.data.getHostedBuyerInfo().getMode());
        assertTrue(menu.getMenuViewPagerItem(0) instanceof HostedBuyerInfoFragment);
        assertTrue(menu.getMenuViewPagerItem(3) instanceof HostedBuyerInfoFragment);
        assertTrue(texts(menu.getMenuViewPagerItem(0).getView()).startsWith("Open Data Forum|Meeting scheduling has not opened yet."));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.search_top_container).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.event_icon_container).getVisibility());
        main.findViewById(R.id.toolbar_more_fl).performClick();
        until(() -> find(main, MoreFragment.class) != null);
        AppHost.settle(1000);
        View more = find(main, MoreFragment.class).getView();
        // For a hosted buyer the event-specific block is removed from layout (GONE) while the
        // interester block shows.
        assertEquals(View.GONE, more.findViewById(R.id.container_specific_items_container).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.interester_items_container).getVisibility());

        // Closed and scheduled: the regular tabs (no home feed in this event) and the top bar come back.
        phase(main, "closed-scheduled");
        assertTrue(menu.getMenuViewPagerItem(0) instanceof SwipeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_top_container).getVisibility());
        // Closed: the info tabs again, saying so.
        phase(main, "closed-unscheduled");
        assertTrue(texts(menu.getMenuViewPagerItem(0).getView()).endsWith("|Meeting scheduling is closed."));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.event_icon_container).getVisibility());
    }

    /** As HostedBuyerEndpoint hands on the server's answer. */
    private static void phase(MainFragmentActivity main, String phase) {
        // A fresh info object with only mode and phase set; every call keeps the mode
        // hosted_buyer, so only the phase differs between calls.
        HostedBuyerInfo info = new HostedBuyerInfo();
        info.setMode("hosted_buyer");
        info.setPhase(phase);
        App.data.setHostedBuyerInfo(info);
        // The event is posted after App.data is updated, so whatever handles it reads the new
        // phase.
        EventBus.getDefault().post(new HostedBuyerInfoLoaded());
        // Tapping Home and settling 1500 ms gives the pager time to rebuild before the caller
        // inspects page 0.
        main.findViewById(R.id.toolbar_home_fl).performClick();
        AppHost.settle(1500);
    }
}
