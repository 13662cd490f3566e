/*
 * Walks Anna through the More tab: the event row, its tiles and scan section, opening a tile, two
 * banner ads and the click counts the server records for them, then switching the current event
 * from the joined list. Each step opens a screen, waits for it on top, asserts and pops the back
 * stack, so later steps start from More again and reuse the first more view reference until the
 * switch. Ad clicks are confirmed by reading the server's ad list for container 1. After the
 * switch the More tab is reopened and its texts re-read for the new event.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.ui.BannerAdView;
import com.zenredor.util.communities.TileButtonListViewFragment;

import org.junit.Test;

public class MoreTabTest extends EventsFlows {
    @Test
    public void moreTabThenAdClicksThenSwitchEvent() throws Exception {
        MainFragmentActivity main = signInAnna();
        // The event's colours or chat flag, arriving late, take the pager home: tap More again, as a user would.
        until(() -> find(main, MoreFragment.class) != null && texts(find(main, MoreFragment.class).getView()).contains("Attendees|Directory|Event program|Scan this code at")
                || !main.findViewById(R.id.toolbar_more_fl).performClick());
        View more = find(main, MoreFragment.class).getView();
        // The event row, its tiles without the badge_scan setting, which turns the scan section on instead.
        String shown = texts(more);
        assertTrue(shown, shown.contains("Future Tech Expo 2030|Settings community|Switch|Attendees|Directory|Event program"));
        assertTrue(shown, shown.contains("Scan this code at Future Tech Expo 2030"));
        assertEquals(View.VISIBLE, more.findViewById(R.id.fragment_more_scan_scan_fl).getVisibility());
        // The tile's click target is the item_more_community_fl frame inside the row holding the
        // Attendees text.
        row((ViewGroup) more.findViewById(R.id.fragment_more_community_rv), "Attendees").findViewById(R.id.item_more_community_fl).performClick();
        until(() -> top(main) instanceof TileButtonListViewFragment);
        assertTrue(top(main) instanceof TileButtonListViewFragment);
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);

        // The More tab's ad links to a person; the list ad to a session; each click is recorded with its place.
        BannerAdView ad = more.findViewById(R.id.banner_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The server-side count for this click is checked further down, together with the list
        // ad's.
        ad.performClick();
        until(() -> top(main) instanceof ThingPopupFragment && texts(top(main).getView()).contains("Ben Carter"));
        assertTrue(top(main) instanceof ThingPopupFragment && texts(top(main).getView()).contains("Ben Carter"));
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);
        // A list screen: its ad row on top, then the featured person, then everyone; its ad opens a session.
        row((ViewGroup) more.findViewById(R.id.fragment_more_community_rv), "Directory").findViewById(R.id.item_more_community_fl).performClick();
        until(() -> top(main) instanceof ListExpandedFragment && texts(top(main).getView()).contains("Chloe Dupont|Designer at Atelier Bleu|Anna Berg"));
        // The ad is identified as the recycler's first child by its type and visibility, not by
        // its text.
        View adRow = ((RecyclerView) top(main).getView().findViewById(R.id.attendee_list_rv)).getChildAt(0);
        assertTrue(adRow instanceof BannerAdView && adRow.isShown());
        adRow.performClick();
        until(() -> top(main) instanceof SessionDetailsFragment);
        assertTrue(top(main) instanceof SessionDetailsFragment);
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);
        // Two pops: first the session details, then the list screen, leaving More on top again.
        main.getSupportFragmentManager().popBackStack();
        // Waits for entry 1 to reach one click, then requires both entries to be exactly 1, so a
        // missing or doubled record fails.
        until(() -> server("container/1/ad").getAsJsonArray().get(1).getAsJsonObject().get("click_count").getAsInt() == 1);
        JsonArray ads = server("container/1/ad").getAsJsonArray();
        assertEquals(1, ads.get(0).getAsJsonObject().get("click_count").getAsInt());
        assertEquals(1, ads.get(1).getAsJsonObject().get("click_count").getAsInt());

        // The joined list marks the current event; toggling another one makes it current.
        more.findViewById(R.id.switch_event_container).performClick();
        until(() -> ((CommunityFilterDialogFragment) top(main)).getView().findViewById(R.id.community_overlay_joined_lv) != null);
        ListView joined = ((CommunityFilterDialogFragment) top(main)).getView().findViewById(R.id.community_overlay_joined_lv);
        until(() -> row(joined, "Design Summit") != null);
        // Before the toggle only the current event, Future Tech Expo 2030, is checked; toggling
        // Design Summit should make container 2 current and bring MenuFragment back on top.
        assertTrue(((Checkable) row(joined, "Future Tech Expo 2030").findViewById(R.id.list_item_community_toggle_tb)).isChecked());
        row(joined, "Design Summit").findViewById(R.id.list_item_community_toggle_tb).performClick();
        until(() -> App.data.getContainer().getId() == 2 && top(main) instanceof MenuFragment);
        // The user's current container id must change as well as App.data's container.
        assertEquals(2, App.data.getUser().getCurrentContainerId());
        assertTrue(top(main) instanceof MenuFragment);
        AppHost.settle(1500);
        // The same retry pattern as above, now waiting for Design Summit's scan text.
        until(() -> find(main, MoreFragment.class) != null && texts(find(main, MoreFragment.class).getView()).contains("Scan this code at Design Summit")
                || !main.findViewById(R.id.toolbar_more_fl).performClick());
        more = find(main, MoreFragment.class).getView();
        shown = texts(more);
        assertTrue(shown, shown.contains("Design Summit|Settings community|Switch|Scan this code at Design Summit"));
        // Design Summit has no badge_scan setting: only its QR code stays.
        assertEquals(View.GONE, more.findViewById(R.id.fragment_more_scan_scan_fl).getVisibility());
    }
}
