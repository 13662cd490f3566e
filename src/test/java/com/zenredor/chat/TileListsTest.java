/*
 * Walks the community tiles of the More tab. The Everyone tile opens a list of five people; its
 * search narrows the list to one row, and that row opens a summary activity. The same tile, opened
 * while the network is reported as down, must still end its loading animation. The Members tile
 * opens a member list whose search narrows it, clears back to five and narrows again before the
 * row opens a profile popup. The tap helper finds a tile by scrolling the tile RecyclerView, and
 * each part goes back to the menu before the next one starts.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.communities.AttendeeSummaryActivity;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class TileListsTest extends ChatFlows {
    @Test
    public void tileListAndMemberDirectory() {
        MainFragmentActivity main = AppHost.signIn("gina@example.com", "gina-pass-1");
        tab(main, R.id.toolbar_more_fl, MoreFragment.class);
        tap(main, "Everyone");
        TileButtonListViewFragment tileList = onTop(main, TileButtonListViewFragment.class);
        ListView rows = tileList.getView().findViewById(R.id.attendee_list_lv);
        // The adapter can still be null before the first load, so it is checked before its five
        // rows are counted.
        until("the event's people", 10000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        ((EditText) tileList.getView().findViewById(R.id.attendee_list_search_et)).setText("kern");
        until("the search result", 10000, () -> rows.getAdapter().getCount() == 1 && shows(rows, "Jonas Kern"));
        // The only row left after the search is at position 0; its click starts an activity, which
        // AppHost.openStarted hands back.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity summary = AppHost.openStarted();
        assertTrue(summary instanceof AttendeeSummaryActivity);
        assertTrue(shows(summary.getWindow().getDecorView(), "Jonas Kern"));
        assertTrue(shows(summary.getWindow().getDecorView(), "Grid storage for venues."));
        tileList.getView().findViewById(R.id.toolbar_back_arrow_ll).performClick();

        // Offline, the tile list ends its loading instead of a loader that stays.
        onTop(main, MenuFragment.class);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The connected network info is kept so it can be put back after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The shadow connectivity manager now reports a disconnected Wi-Fi network as the active
        // one.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        tap(main, "Everyone");
        View offline = onTop(main, TileButtonListViewFragment.class).getView();
        until("the loader to end offline", 10000, () -> offline.findViewById(R.id.loading_animation_fl).getVisibility() == View.GONE);
        // Online again before the members part, so that part runs against the server.
        network.setActiveNetworkInfo(online);
        offline.findViewById(R.id.toolbar_back_arrow_ll).performClick();

        onTop(main, MenuFragment.class);
        tap(main, "Members");
        TileButtonMemberListFragment members = onTop(main, TileButtonMemberListFragment.class);
        ListView people = members.getView().findViewById(R.id.attendee_list_lv);
        until("the members", 10000, () -> people.getAdapter().getCount() == 5);
        EditText search = members.getView().findViewById(R.id.attendee_list_search_et);
        search.setText("fjord");
        until("the member search", 10000, () -> people.getAdapter().getCount() == 1 && shows(people, "Hugo Lind"));
        // Clearing the search must bring back all five rows at once, because the count is asserted
        // without waiting.
        search.setText("");
        assertEquals(5, people.getAdapter().getCount());
        // Searching again checks that the filter still works after it was cleared.
        search.setText("fjord");
        until("the member search again", 10000, () -> people.getAdapter().getCount() == 1);
        people.performItemClick(people.getChildAt(0), 0, 0);
        ThingPopupFragment profile = onTop(main, ThingPopupFragment.class);
        until("Hugo's profile", 10000, () -> shows(profile.getView(), "Hugo Lind"));
    }

    private static RecyclerView tiles(MainFragmentActivity main) {
        return find(main, MoreFragment.class).getView().findViewById(R.id.fragment_more_community_rv);
    }

    /** The tile list may keep the height of fewer tiles than it has: the user scrolls it to the tile. */
    private static void tap(MainFragmentActivity main, String tile) {
        // A one-element array, so the lambda can advance the scroll position between polls.
        int[] next = {0};
        until(tile, 10000, () -> {
            RecyclerView tiles = tiles(main);
            // Each poll scrolls one position further and wraps at the item count: with 4 tiles the
            // positions go 0, 1, 2, 3, 0. Math.max keeps the modulus at least 1, so an empty
            // adapter scrolls to 0 instead of dividing by zero.
            tiles.scrollToPosition(next[0]++ % Math.max(1, tiles.getAdapter().getItemCount()));
            return row(tiles, tile) != null;
        });
        // The row is looked up again after the wait, since the one found inside the lambda is not
        // kept.
        row(tiles(main), tile).findViewById(R.id.item_more_community_fl).performClick();
    }
}
