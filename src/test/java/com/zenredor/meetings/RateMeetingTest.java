package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// D4: a past, accepted meeting offers rating in the schedule; the extended feedback dialog sends the rating and its reasons.
public class RateMeetingTest extends MeetingFlows {
    @Test
    public void d4RatePastMeetingWithExtendedFeedback() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        until(() -> list.findViewHolderForAdapterPosition(1) != null);
        View past = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, past.findViewById(R.id.rating_buttons_container).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rating_buttons_container).getVisibility());

        past.findViewById(R.id.rating_button_good).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_submit) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        ViewGroup reasons = rating.findViewById(R.id.extended_feedback_options_container);
        until(() -> reasons.getChildCount() > 0);
        rating.findViewById(R.id.rating_buttons_good_container).performClick();
        assertEquals(1, reasons.getChildCount());
        reasons.getChildAt(0).findViewById(R.id.text1).performClick();
        rating.findViewById(R.id.button_submit).performClick();
        AppHost.settle(2000);

        // Chloe's side of the meeting holds Anna's rating.
        JsonObject meeting = api(tokenOf("chloe@example.com", "chloe-pass-3"), "GET", "meeting/thing/user_id?search=101", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(203, meeting.get("meeting_id").getAsInt());
        for (JsonElement a : meeting.getAsJsonArray("attendees")) {
            if ("101".equals(a.getAsJsonObject().get("id").getAsString())) {
                assertEquals(2, a.getAsJsonObject().get("feedback").getAsInt());
                assertEquals("[1]", a.getAsJsonObject().get("extended_feedback_ids").toString());
            }
        }
    }
}
