/*
 * Checks the people lists reachable from the More menu after the signed-in user answers two people
 * through the API. Each list opened must hold exactly the names the server filters into it, a row
 * opens that person's profile, and typing in the search field narrows a list on the server.
 * Helpers open a list from its More row, read the names off the recycler's rows and go back with
 * the toolbar arrow, pausing for the screen to follow.
 */
package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ConnectionListsTest extends SwipeFlows {
    @Test
    public void listsFromMoreFilteredByTheServer() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        // Anna's answers (as the deck would send them); the seed has Anna scanning Eva and David scanning Anna.
        RetrofitApi.getInstance().getApiInterface().postAnswer(1, "yes", DAVID).execute();
        RetrofitApi.getInstance().getApiInterface().postAnswer(1, "no", EVA).execute();

        assertEquals(Collections.singletonList("Ben Carter"), openList(main, R.id.fragment_more_rec_interstedinyou_fl));
        back(main);
        assertEquals(Collections.singletonList("David Evans"), openList(main, R.id.fragment_more_rec_interested_fl));
        // A row opens the person's profile.
        rows(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_expanded_list_fl).performClick();
        waitFor(() -> top(main) instanceof ThingPopupFragment && AppHost.visibleTexts(top(main).getView()).contains("David Evans"));
        assertTrue(top(main) instanceof ThingPopupFragment);
        // Two backs are needed here: the first closes the profile popup and the second closes the
        // list.
        back(main);
        back(main);
        assertEquals(Collections.singletonList("Eva Fischer"), openList(main, R.id.fragment_more_rec_skipped_fl));
        // Three letters search the list on the server (name, headline, company, location ...); clearing shows it all again.
        EditText search = top(main).getView().findViewById(R.id.search_et);
        search.setText("nobody");
        waitFor(() -> names(main).isEmpty());
        assertEquals(Collections.emptyList(), names(main));
        search.setText("Munich");
        waitFor(() -> !names(main).isEmpty());
        assertEquals(Collections.singletonList("Eva Fischer"), names(main));
        search.setText("");
        back(main);
        assertEquals(Collections.singletonList("Eva Fischer"), openList(main, R.id.fragment_more_scan_list_fl));
        back(main);
        assertEquals(Collections.singletonList("David Evans"), openList(main, R.id.fragment_more_scan_scannedlist_fl));
    }

    static List<String> openList(MainFragmentActivity main, int rowId) {
        AppHost.moreRow(main, rowId).performClick();
        // The wait needs at least one row, so this helper only suits lists expected to be
        // non-empty.
        waitFor(() -> top(main) instanceof ListProfileFragment && !names(main).isEmpty());
        return names(main);
    }

    static RecyclerView rows(MainFragmentActivity main) {
        return top(main).getView().findViewById(R.id.attendee_list_rv);
    }

    /** The names on the list's rows, as shown. */
    static List<String> names(MainFragmentActivity main) {
        List<String> names = new java.util.ArrayList<>();
        RecyclerView rows = rows(main);
        // Only the attached child views are read, so the result is the rows currently laid out,
        // not the adapter's full count.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.item_expanded_list_top_tv);
            names.add(((android.widget.TextView) name).getText().toString());
        }
        return names;
    }

    /**
     * The pause after the back arrow lets the previous fragment return before the next lookup
     * through top.
     */
    static void back(MainFragmentActivity main) {
        top(main).getView().findViewById(R.id.toolbar_back_arrow_container).performClick();
        AppHost.settle(800);
    }
}
