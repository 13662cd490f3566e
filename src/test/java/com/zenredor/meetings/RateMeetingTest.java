/*
 * Signs in, rates the past accepted meeting from the schedule through the extended feedback
 * dialog, and checks the stored rating from the other attendee's token. It then opens an ended
 * session by id and rates it from its details screen. The helpers annaIn and anna read server
 * state through the api and tokenOf helpers inherited from MeetingFlows, so each result is checked
 * against what the backend stored, not only against the views.
 */
package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.SessionDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// A past, accepted meeting offers rating in the schedule; the extended feedback dialog sends the rating and its reasons.
// A past session she attended is rated from its screen.
public class RateMeetingTest extends MeetingFlows {
    @Test
    public void ratePastMeetingWithExtendedFeedbackAndPastSession() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        // Waiting for the second holder makes sure the first two rows are bound before their
        // rating containers are read. Only row 0, the past meeting, may show rating buttons; row 1
        // must keep them gone.
        until(() -> list.findViewHolderForAdapterPosition(1) != null);
        View past = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, past.findViewById(R.id.rating_buttons_container).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rating_buttons_container).getVisibility());

        past.findViewById(R.id.rating_button_good).performClick();
        // The wait needs the submit button as well as a dialog, so the later lookups on the dialog
        // find its views.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_submit) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertEquals("Rating buttons dialog meeting", ((TextView) rating.findViewById(R.id.description)).getText().toString());
        ViewGroup reasons = rating.findViewById(R.id.extended_feedback_options_container);
        // The reason options fill in after the dialog opens, so the container is polled until it
        // has children.
        until(() -> reasons.getChildCount() > 0);
        rating.findViewById(R.id.rating_buttons_good_container).performClick();
        // After the good choice in the dialog, exactly one reason option is left, and clicking it
        // makes it the reason that is sent.
        assertEquals(1, reasons.getChildCount());
        reasons.getChildAt(0).findViewById(R.id.text1).performClick();
        rating.findViewById(R.id.button_submit).performClick();

        // Chloe's side of the meeting holds Anna's rating and its reason.
        String chloe = tokenOf("chloe@example.com", "chloe-pass-3");
        // Polled through the other attendee's token until the good rating arrives as feedback 2;
        // the chosen reason comes back as the one-element list [1].
        until(() -> annaIn(chloe).get("feedback").getAsInt() == 2);
        assertEquals(2, annaIn(chloe).get("feedback").getAsInt());
        assertEquals("[1]", annaIn(chloe).get("extended_feedback_ids").toString());

        // A session she attended, now over (opened as a notification opens it), is rated at once from its screen.
        MainFragmentActivity.showSession("14");
        // The rating container becomes visible only once the session screen has loaded, so the
        // wait checks both the fragment type and that visibility.
        until(() -> top(main) instanceof SessionDetailsFragment
                && top(main).getView().findViewById(R.id.rating_buttons_container).getVisibility() == View.VISIBLE);
        View session = top(main).getView();
        session.findViewById(R.id.rating_button_bad).performClick();
        // The bad button stores feedback 1. Once it is sent, the container hides, so this screen
        // rates a session only once.
        until(() -> api(anna(), "GET", "session/14", null).getAsJsonObject().get("feedback").getAsInt() == 1);
        assertEquals(1, api(anna(), "GET", "session/14", null).getAsJsonObject().get("feedback").getAsInt());
        assertEquals(View.GONE, session.findViewById(R.id.rating_buttons_container).getVisibility());
    }

    /** Anna as an attendee of the past meeting 203, seen with the given user's token. */
    private static JsonObject annaIn(String token) throws Exception {
        // Lists the meetings found with search 101 as seen with the given token, keeps meeting
        // 203, and returns its attendee whose id reads "101". Ids are compared as strings because
        // the attendee id is read with getAsString.
        for (JsonElement m : api(token, "GET", "meeting/thing/user_id?search=101", null).getAsJsonArray()) {
            if (m.getAsJsonObject().get("meeting_id").getAsInt() == 203) {
                for (JsonElement a : m.getAsJsonObject().getAsJsonArray("attendees")) {
                    if ("101".equals(a.getAsJsonObject().get("id").getAsString())) {
                        return a.getAsJsonObject();
                    }
                }
            }
        }
        // Reached when the list has no meeting 203 or that meeting has no attendee 101.
        throw new AssertionError("no meeting 203 with Anna");
    }

    private static String anna() throws Exception {
        // A token is fetched on each call; none is kept between calls.
        return tokenOf("anna@example.com", "anna-pass-1");
    }
}
