/*
 * Checks exhibitors from the community list on More. Opening an exhibitor shows its card with a
 * representative row, and that row opens the representative's own card; a skip there is recorded
 * on the server and returns to the exhibitor. Back at the list, interest in the exhibitor marks it
 * connected at once. Fragments on top are told apart by their USER_ID argument. Helpers tap a view
 * found by id and visible text, and wait until an exhibitor card for a given name shows.
 */
package com.zenredor.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.exhibitors.ExhibitorFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.models.Connection;

import org.junit.Test;

public class ExhibitorTest extends SwipeFlows {
    /**
     * Ids the test compares with the top fragment's USER_ID argument and passes to assertStatus.
     */
    static final long ROBOTICS = 121, MAJA = 122;

    @Test
    public void exhibitorAndRepresentativeFromTheExhibitorList() {
        MainFragmentActivity main = AppHost.signIn("kai@example.com", "kai-pass-1");
        AppHost.moreRow(main, R.id.item_more_community_fl);
        tap(main, R.id.item_more_community_fl, "Exhibitors");
        waitFor(() -> top(main) instanceof ListExpandedFragment);
        tap(main, R.id.item_expanded_list_fl, "Nordic Robotics");
        SwipeFlingAdapterView card = exhibitorCard(main, "Nordic Robotics");

        // The exhibitor's representative opens in a screen of her own; a skip there is recorded and closes it.
        View rep = find(card.getSelectedView(), v -> v.getId() == R.id.item_represent_fl);
        assertTrue(AppHost.visibleTexts(rep).contains("Maja Holm"));
        rep.performClick();
        waitFor(() -> top(main).getArguments().getLong("USER_ID") == MAJA);
        press(exhibitorCard(main, "Maja Holm"), "Maja Holm", R.id.card_skip_button);
        assertStatus(Connection.STATUS.SKIPPED, MAJA);
        waitFor(() -> top(main).getArguments().getLong("USER_ID") != MAJA);
        assertEquals(ROBOTICS, top(main).getArguments().getLong("USER_ID"));
        main.popBackStack();
        waitFor(() -> top(main) instanceof ListExpandedFragment);

        // Interest in an exhibitor connects at once (a manual match).
        tap(main, R.id.item_expanded_list_fl, "Nordic Robotics");
        press(exhibitorCard(main, "Nordic Robotics"), "Nordic Robotics", R.id.card_interested_button);
        assertStatus(Connection.STATUS.CONNECTED, ROBOTICS);
        waitFor(() -> top(main) instanceof ListExpandedFragment);
        assertTrue(top(main) instanceof ListExpandedFragment);
    }

    static void tap(MainFragmentActivity main, int id, String text) {
        java.util.function.Predicate<View> row = v -> v.getId() == id && AppHost.visibleTexts(v).contains(text);
        // The wait comes first because the matching row may not be laid out yet; the second search
        // then finds the view to click.
        waitFor(() -> find(main.getWindow().getDecorView(), row) != null);
        find(main.getWindow().getDecorView(), row).performClick();
    }

    static SwipeFlingAdapterView exhibitorCard(MainFragmentActivity main, String name) {
        // The card counts as ready only when the exhibitor fragment's view exists, its deck has a
        // selected card and the name is visible; the assertion after the wait fails the test if
        // the name never showed.
        waitFor(() -> top(main) instanceof ExhibitorFragment && top(main).getView() != null
                && ((SwipeFlingAdapterView) top(main).getView().findViewById(R.id.activity_tutorial_sfav)).getSelectedView() != null
                && AppHost.visibleTexts(top(main).getView()).contains(name));
        assertTrue(AppHost.visibleTexts(top(main).getView()).contains(name));
        return top(main).getView().findViewById(R.id.activity_tutorial_sfav);
    }
}
