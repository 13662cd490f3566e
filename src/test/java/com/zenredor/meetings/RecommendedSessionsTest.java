/*
 * Opens the Meetings tab, skips the recommended workshop row and adds the recommended panel to the
 * schedule. Through the api helper, it then checks that session 12 is no longer recommended and
 * that session 13 is attended.
 */
package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;

import org.junit.Test;

// Recommended sessions in the schedule: skip one, add the other; the server records both.
public class RecommendedSessionsTest extends MeetingFlows {
    @Test
    public void skipAndAddRecommendedSessions() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        // Waiting for the last recommended title makes sure both rows under test are loaded.
        until(() -> scheduleTitles(list).contains("Panel: Funding event tech"));
        View workshop = scheduleRow(list, "Workshop: Badge-free check-in");
        assertEquals(View.VISIBLE, workshop.findViewById(R.id.recommended_badge).getVisibility());
        workshop.findViewById(R.id.recommended_skip_button).performClick();
        // A fixed settle gives the list time to drop the skipped row; here the row's removal is
        // checked in the list, and the server side is checked at the end.
        AppHost.settle(500);
        assertFalse(scheduleTitles(list).contains("Workshop: Badge-free check-in"));

        scheduleRow(list, "Panel: Funding event tech").findViewById(R.id.recommended_add_to_schedule_button).performClick();
        String anna = tokenOf("anna@example.com", "anna-pass-1");
        // Polls on the add first. The skip was clicked earlier, so its is_recommended 0 is read
        // once afterwards.
        until(() -> api(anna, "GET", "session/13", null).getAsJsonObject().get("is_attending").getAsInt() == 1);
        assertEquals(0, api(anna, "GET", "session/12", null).getAsJsonObject().get("is_recommended").getAsInt());
        assertEquals(1, api(anna, "GET", "session/13", null).getAsJsonObject().get("is_attending").getAsInt());
    }
}
