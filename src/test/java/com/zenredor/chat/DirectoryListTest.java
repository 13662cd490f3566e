/*
 * A Robolectric flow over the directory list for one signed-in user. It opens the "Directory" tile
 * from the More tab, then checks the names the list shows after a search, a sort by city, a set of
 * filters, and opening the first result's profile. Each change is awaited with until, comparing
 * the full ordered list of names read from the adapter. The search is cancelled before sorting,
 * and the filters apply on top of that sort, so each expected list depends on the steps before it.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.ListFilterFragment;
import com.zenredor.fragments.SortFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DirectoryListTest extends ChatFlows {
    @Test
    public void directorySearchFilterFacetSort() {
        MainFragmentActivity main = AppHost.signIn("gina@example.com", "gina-pass-1");
        // tab keeps pressing the More tab until MoreFragment is resumed with a view, then takes
        // the community tiles from it.
        RecyclerView tiles = tab(main, R.id.toolbar_more_fl, MoreFragment.class).getView().findViewById(R.id.fragment_more_community_rv);
        until("the directory tile", 10000, () -> row(tiles, "Directory") != null);
        row(tiles, "Directory").findViewById(R.id.item_more_community_fl).performClick();
        ListExpandedFragment list = onTop(main, ListExpandedFragment.class);
        // The extension's own list of type 1, its premium one featured on top.
        until("the attendees of type 1", 10000, () -> names(list).equals(Arrays.asList("Ines Moura", "Gina Hart", "Hugo Lind", "Ines Moura", "Jonas Kern")));

        EditText search = list.getView().findViewById(R.id.global_search);
        search.requestFocus();
        search.setText("fjord");
        // "fjord" matches a single row; "zzzz" must then empty the list.
        until("the search result", 10000, () -> names(list).equals(Arrays.asList("Hugo Lind")));
        search.setText("zzzz");
        until("no row left by a search that matches nothing", 10000, () -> names(list).isEmpty());
        // Cancelling clears the search, so the sort below runs over the unsearched list.
        list.getView().findViewById(R.id.top_toolbar_search_cancel_button).performClick();

        list.getView().findViewById(R.id.search_and_filter_sort_btn).performClick();
        SortFragment sort = onTop(main, SortFragment.class);
        // Selects the sort option whose row shows "City"; the order changes only after "show
        // results".
        row(sort.getView().findViewById(R.id.sort_items_container), "City").performClick();
        sort.getView().findViewById(R.id.show_results_button).performClick();
        // After the city sort the list holds three names in this order.
        until("the list sorted by city", 10000, () -> names(list).equals(Arrays.asList("Ines Moura", "Hugo Lind", "Jonas Kern")));

        list.getView().findViewById(R.id.search_and_filter_filters_btn).performClick();
        ListFilterFragment filters = onTop(main, ListFilterFragment.class);
        ViewGroup blocks = filters.getView().findViewById(R.id.filters_container);
        // Clicking the header expands the Industry block before its values are clicked.
        row(blocks, "Industry").findViewById(R.id.filter_header).performClick();
        clickValue(row(blocks, "Industry"), "Software");
        // A block's own clear leaves nothing selected, so the screen's clear button goes too.
        row(blocks, "Industry").findViewById(R.id.filter_clear_button).performClick();
        assertEquals(View.GONE, filters.getView().findViewById(R.id.clear_filters_button).getVisibility());
        // Software plus Lisbon and Zurich must narrow the list to a single name.
        clickValue(row(blocks, "Industry"), "Software");
        clickValue(row(blocks, "City"), "Lisbon");
        clickValue(row(blocks, "City"), "Zurich");
        filters.getView().findViewById(R.id.show_results_button).performClick();
        until("the filtered list", 10000, () -> names(list).equals(Arrays.asList("Ines Moura")));

        ((RecyclerView) list.getView().findViewById(R.id.attendee_list_rv)).getChildAt(0).findViewById(R.id.item_expanded_list_fl).performClick();
        ThingPopupFragment profile = onTop(main, ThingPopupFragment.class);
        until("Ines's profile", 10000, () -> shows(profile.getView(), "Ines Moura"));
    }

    /**
     * Clicks the row whose checkbox text equals the value exactly, and fails with AssertionError
     * if the block has no such value.
     */
    private static void clickValue(View block, String value) {
        ViewGroup values = block.findViewById(R.id.filter_items_container);
        for (int i = 0; i < values.getChildCount(); i++) {
            View item = values.getChildAt(i);
            if (value.equals(((android.widget.CheckBox) item.findViewById(R.id.filter_value_checkbox)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no filter value " + value);
    }

    /**
     * Takes each top text from the adapter's items up to the RecyclerView adapter's count, so rows
     * not laid out on screen still count.
     */
    private static List<String> names(ListExpandedFragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.attendee_list_rv);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(list.listExpandedAdapter.getItem(i).getmTopTextView());
        }
        return names;
    }
}
