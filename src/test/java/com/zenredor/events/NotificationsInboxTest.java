/*
 * Opens Anna's notification inbox and checks three things: the two items' order and date format,
 * that opening the inbox clears the unread indicator, and that tapping an item opens its screen
 * and sets that notification's action_flag on the server. The notification helper reads the
 * server's list for container 1. There, as the assertions show, index 1 is the keynote broadcast
 * and index 0 the meeting request. The flags are read back after each tap, and the untouched item
 * is checked to stay false.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class NotificationsInboxTest extends EventsFlows {
    @Test
    public void inboxNewestFirstTapOpensItsScreenAndIsRecorded() throws Exception {
        MainFragmentActivity main = signInAnna();
        main.findViewById(R.id.toolbar_notifications_fl).performClick();
        // Waits for exactly two rows, so the joined text is compared only once both are bound.
        until(() -> ((ViewGroup) find(main, NotificationsListFragment.class).getView().findViewById(R.id.recycler)).getChildCount() == 2);
        ViewGroup list = find(main, NotificationsListFragment.class).getView().findViewById(R.id.recycler);
        String shown = texts(list);
        // Newest first, each with its date (older than a week: without the time).
        assertEquals("Ben Carter sent you a meeting request|30/11/2026|The opening keynote starts at 12:00.|30/11/2026", shown);
        // Opening the tab marks all read: none of these is newer than that.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_unread_notifications_indicator).getVisibility());

        row(list, "The opening keynote").performClick();
        // The wait covers both the screen and the server flag, so the asserts below run after the
        // tap has been recorded.
        until(() -> top(main) instanceof SessionDetailsFragment && notification(1).get("action_flag").getAsBoolean());
        assertEquals(SessionDetailsFragment.class, top(main).getClass());
        JsonObject keynote = notification(1);
        assertEquals(401, keynote.get("broadcast_id").getAsInt());
        assertTrue(keynote.get("action_flag").getAsBoolean());
        // Tapping the keynote leaves the meeting request's flag false.
        assertFalse(notification(0).get("action_flag").getAsBoolean());

        // Popping returns to the inbox, so the same list reference serves the second tap.
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);
        row(list, "meeting request").performClick();
        // The test ends only once the meeting request's flag is also true on the server.
        until(() -> top(main) instanceof MeetingFragment && notification(0).get("action_flag").getAsBoolean());
        assertEquals(MeetingFragment.class, top(main).getClass());
    }

    private static JsonObject notification(int index) {
        return server("user/notification?container_id=1").getAsJsonObject().getAsJsonArray("notifications").get(index).getAsJsonObject();
    }
}
