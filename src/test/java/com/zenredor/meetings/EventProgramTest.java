/*
 * Signs Anna in, opens the program from the More tab and checks its three sessions, then narrows
 * them by a title search that ignores case and by the Room B filter value. It then opens the
 * remaining workshop, which is full, and checks the refusal both on screen and in the server's
 * session data, fetched with a token for Anna obtained outside the app. Finally it opens the
 * keynote by id, checks its sponsor, and removes then re-adds it, confirming is_attending on the
 * server after each. The titles helper reads row titles by scrolling each position into view
 * before looking its holder up.
 */
package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.EventFilterFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The event program from More, searched and filtered; a session's details, add / remove and the full session.
public class EventProgramTest extends MeetingFlows {
    @Test
    public void programSearchedAndFilteredThenSessionDetails() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        tab(main, R.id.toolbar_more_fl, R.id.item_more_event_program_container).performClick();
        View screen = main.getWindow().getDecorView();
        RecyclerView program = view(screen, R.id.event_program_rv);
        // Three items is the full program before any search or filter.
        until(() -> program.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Opening keynote: How people meet", "Workshop: Badge-free check-in", "Panel: Funding event tech"), titles(program));

        EditText search = screen.findViewById(R.id.event_program_search_et);
        // Upper-case input still matches "Panel: …", so the search ignores case.
        search.setText("PANEL");
        until(() -> program.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Panel: Funding event tech"), titles(program));
        // The search is cleared before filtering, so the single result below comes from the filter
        // alone.
        search.setText("");

        screen.findViewById(R.id.event_program_filter_button).performClick();
        until(() -> top(main) instanceof EventFilterFragment);
        EventFilterFragment filter = (EventFilterFragment) top(main);
        ViewGroup values = filter.getView().findViewById(R.id.filter_items_container);
        // Ticks only the Room B checkbox; rows without a filter_value_checkbox return null and are
        // skipped.
        for (int i = 0; i < values.getChildCount(); i++) {
            CheckBox box = values.getChildAt(i).findViewById(R.id.filter_value_checkbox);
            if (box != null && "Room B".contentEquals(box.getText())) {
                box.setChecked(true);
            }
        }
        filter.getView().findViewById(R.id.show_results_button).performClick();
        until(() -> program.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Workshop: Badge-free check-in"), titles(program));

        // The workshop is full (2 of 2): adding is refused and the server keeps its two attendees.
        program.findViewHolderForAdapterPosition(0).itemView.performClick();
        until(() -> top(main) instanceof SessionDetailsFragment);
        View details = top(main).getView();
        until(() -> details.findViewById(R.id.add_to_schedule_button).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.add_to_schedule_button).performClick();
        until(() -> AppHost.visibleTexts(screen).contains("This session is full"));
        assertTrue(AppHost.visibleTexts(screen).toString(), AppHost.visibleTexts(screen).contains("This session is full"));
        // Anna's own token lets the test read the session as the server holds it for her.
        String anna = tokenOf("anna@example.com", "anna-pass-1");
        JsonObject workshop = api(anna, "GET", "session/12", null).getAsJsonObject();
        assertEquals(2, workshop.get("participants_current").getAsInt());
        // participants_current stays 2 and is_attending 0, so the refused add changed nothing on
        // the server.
        assertEquals(0, workshop.get("is_attending").getAsInt());

        // The keynote she attends: its sponsor shows; remove and add again reach the server.
        MainFragmentActivity.showSession("11");
        until(() -> "Ben Carter".equals(((TextView) top(main).getView().findViewById(R.id.session_sponsor_name)).getText().toString()));
        View keynote = top(main).getView();
        assertEquals("Ben Carter", ((TextView) keynote.findViewById(R.id.session_sponsor_name)).getText().toString());
        keynote.findViewById(R.id.remove_from_schedule_button).performClick();
        // The server is queried only after the buttons have swapped, for removal here and for
        // adding below.
        until(() -> keynote.findViewById(R.id.add_to_schedule_button).getVisibility() == View.VISIBLE);
        assertEquals(0, api(anna, "GET", "session/11", null).getAsJsonObject().get("is_attending").getAsInt());
        assertEquals(View.VISIBLE, keynote.findViewById(R.id.add_to_schedule_button).getVisibility());
        keynote.findViewById(R.id.add_to_schedule_button).performClick();
        until(() -> keynote.findViewById(R.id.remove_from_schedule_button).getVisibility() == View.VISIBLE);
        assertEquals(1, api(anna, "GET", "session/11", null).getAsJsonObject().get("is_attending").getAsInt());
    }

    /** The titles of the program's rows, each scrolled into view. */
    private static List<String> titles(RecyclerView program) {
        List<String> titles = new ArrayList<>();
        // The loop runs to the adapter's item count, not the number of laid-out children, so
        // off-screen rows are included too.
        for (int i = 0; i < program.getAdapter().getItemCount(); i++) {
            // Scrolling then settling 100 ms lets the layout bind the row before its holder is
            // looked up.
            program.scrollToPosition(i);
            AppHost.settle(100);
            RecyclerView.ViewHolder row = program.findViewHolderForAdapterPosition(i);
            // An unbound row adds null, so the list comparison fails at that position.
            titles.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
