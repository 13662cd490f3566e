/*
 * Drives a meeting with Ben through Anna's schedule in four steps. She accepts it, and the test
 * checks the status Ben reads back and the virtual-room notice. The meeting is then moved to start
 * in five minutes and its room opened, and finally it is cancelled. Ben's side is read with his
 * own token through meetingWithAnna. After the move the schedule row is tapped again, so the
 * meeting screen is opened with the new times.
 */
package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

// A meeting's details from the schedule, accepted and then cancelled, as the other side sees it;
// The virtual room of the accepted meeting, closed until shortly before its start, then opened.
public class MeetingDetailsTest extends MeetingFlows {
    @Test
    public void acceptAndCancelSeenByTheOtherSideAndRoomOpensShortlyBeforeStart() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        until(() -> scheduleTitles(list).contains("Meeting: Ben Carter"));
        scheduleRow(list, "Meeting: Ben Carter").performClick();
        until(() -> top(main) instanceof MeetingFragment);
        View screen = top(main).getView();
        // The accept button becoming visible marks the meeting as loaded.
        until(() -> screen.findViewById(R.id.meeting_accept_button).getVisibility() == View.VISIBLE);
        assertTrue(AppHost.visibleTexts(screen).containsAll(java.util.Arrays.asList("Ben Carter", "Coffee and a chat about funding?", "Table 2")));
        assertEquals(View.GONE, screen.findViewById(R.id.virtual_meeting_not_available_container).getVisibility());

        screen.findViewById(R.id.meeting_accept_button).performClick();
        String ben = tokenOf("ben@example.com", "ben-pass-2");
        // Waiting on Ben's server-side view shows the acceptance reached the server, not just the
        // screen.
        until(() -> "accepted".equals(meetingWithAnna(ben).get("status").getAsString()));
        assertEquals("accepted", meetingWithAnna(ben).get("status").getAsString());
        // An accepted meeting of an event with virtual meetings has a room, opened 10 minutes before its start (2030).
        assertEquals(View.VISIBLE, screen.findViewById(R.id.virtual_meeting_not_available_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.virtual_meeting_container).getVisibility());
        // Only checks that the bottom text mentions 10, the number of minutes before the start.
        assertTrue(((TextView) screen.findViewById(R.id.virtual_meeting_not_available_bottom_text)).getText().toString().contains("10"));

        // Five minutes before its start, the meeting's room button opens the room the server made for it.
        long now = System.currentTimeMillis() / 1000;
        backend.moveMeeting(202, now + 300, now + 2100);
        main.onBackPressed();
        until(() -> !(top(main) instanceof MeetingFragment));
        scheduleRow(list, "Meeting: Ben Carter").performClick();
        // isShown requires the view and all its ancestors to be visible, so both room views must
        // really be on screen.
        until(() -> top(main) instanceof MeetingFragment && top(main).getView().findViewById(R.id.virtual_meeting_container).isShown()
                && top(main).getView().findViewById(R.id.virtual_meeting_text).isShown());
        View room = top(main).getView();
        assertEquals(View.GONE, room.findViewById(R.id.virtual_meeting_not_available_container).getVisibility());
        room.findViewById(R.id.virtual_meeting_container).performClick();
        until(() -> top(main) instanceof TileButtonWebViewFragment);
        WebView page = top(main).getView().findViewById(R.id.webview);
        // The loaded URL is the server's base URL plus virtual/vm-202, 202 being the meeting id
        // given to moveMeeting.
        assertEquals(backend.baseUrl() + "virtual/vm-202", shadowOf(page).getLastLoadedUrl());
        main.onBackPressed();
        until(() -> top(main) instanceof MeetingFragment);

        // room is the meeting screen's view again after back, so its cancel button is tapped; Ben
        // then reads the status as declined.
        room.findViewById(R.id.meeting_cancel_button).performClick();
        until(() -> "declined".equals(meetingWithAnna(ben).get("status").getAsString()));
        assertEquals("declined", meetingWithAnna(ben).get("status").getAsString());
    }

    private static JsonObject meetingWithAnna(String token) throws Exception {
        // Takes the first meeting the search for 101 returns, as the user of the given token sees
        // it.
        return api(token, "GET", "meeting/thing/user_id?search=101", null).getAsJsonArray().get(0).getAsJsonObject();
    }
}
