/*
 * Fills the meeting request form from the profile of user 104 and counts the dates, timeslots and
 * locations it offers. A personal message is attached in its own fragment, and the stored request
 * is read back through the api helper. Next it reschedules an existing pending meeting from the
 * schedule tab and checks the other attendee's copy. Last, a direct POST fills the event's pending
 * limit, so a further profile request is refused with a toast. Order matters: each step adds a
 * pending request that counts against the same limit.
 */
package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.PersonalMessageFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// A meeting request from a profile (free dates, timeslots and locations, a personal message), a reschedule from
// the schedule, and the pending limit.
public class RequestMeetingTest extends MeetingFlows {
    @Test
    public void requestFromProfileRescheduleAndPendingLimit() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        View form = requestForm(main, 104);
        // The counter reads 3 before this request is sent; after it, the limit dialog reports 2 of
        // 3 left.
        assertEquals("3", ((TextView) form.findViewById(R.id.meeting_limit_count)).getText().toString());

        // Both days are offered; on the first one only 09:30 is free for both (09:00 and 10:00 are taken for Anna).
        assertEquals(2, pick(form, R.id.meeting_date_layout_ll, 0));
        // The value pick returns is compared with how many options the group offers: 2 dates, then
        // 1 free timeslot on the first date, then 2 locations, of which index 1 is chosen.
        assertEquals(1, pick(form, R.id.meeting_time_layout_ll, 0));
        assertEquals(2, pick(form, R.id.meeting_location_layout_ll, 1));
        // Location index 1 shows as Table 2 and is stored as location_id 2 below.
        assertEquals("Table 2", ((TextView) form.findViewById(R.id.meeting_location_value_tv)).getText().toString());

        form.findViewById(R.id.personal_message_container).performClick();
        until(() -> top(main) instanceof PersonalMessageFragment);
        // The message is typed in a separate fragment; after the save, the settle lets the form
        // return on top and show the text as its subtitle.
        View message = top(main).getView();
        ((EditText) message.findViewById(R.id.personal_message_et)).setText("See you at the demo table");
        message.findViewById(R.id.personal_message_save_btn).performClick();
        AppHost.settle(500);
        assertEquals("See you at the demo table", ((TextView) form.findViewById(R.id.personal_message_subtitle)).getText().toString());
        form.findViewById(R.id.meeting_request_btn).performClick();
        // The form closing marks the request as sent. The stored meeting is then read back:
        // pending, slot 2, location 2 and the message.
        until(() -> !(top(main) instanceof CreateMeetingFragment));

        String anna = tokenOf("anna@example.com", "anna-pass-1");
        JsonObject made = api(anna, "GET", "meeting/thing/user_id?search=104", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("pending", made.get("status").getAsString());
        assertEquals(2, made.get("slot_id").getAsInt());
        assertEquals(2, made.get("location_id").getAsInt());
        assertEquals("See you at the demo table", made.get("message").getAsString());

        // Reschedule Ben's request from the schedule: the meeting moves and now waits for Ben's answer.
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        // Waits until the newly created request is listed, so the list is current before a
        // different row is rescheduled.
        until(() -> scheduleTitles(list).contains("Meeting: David Evans"));
        scheduleRow(list, "Meeting: Ben Carter").findViewById(R.id.meeting_reschedule_button).performClick();
        until(() -> top(main) instanceof CreateMeetingFragment);
        View again = top(main).getView();
        // The form loads its choices in the background; picking before the loading overlay is gone
        // and the counter is visible would find nothing to pick.
        until(() -> again.findViewById(R.id.meeting_limit_count).getVisibility() == View.VISIBLE
                && again.findViewById(R.id.fragment_create_meeting_loading_fl).getVisibility() == View.GONE);
        again.findViewById(R.id.meeting_limit_count).performClick();
        AppHost.settle(300);
        // Tapping the counter opens a dialog with the requests left. It is dismissed so the later
        // clicks reach the form.
        assertEquals("2 of 3 meeting requests left at Future Tech Expo 2030.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Second date, first timeslot, first location: the server stores this as slot 4.
        pick(again, R.id.meeting_date_layout_ll, 1);
        pick(again, R.id.meeting_time_layout_ll, 0);
        pick(again, R.id.meeting_location_layout_ll, 0);
        again.findViewById(R.id.meeting_request_btn).performClick();
        until(() -> !(top(main) instanceof CreateMeetingFragment));
        // Read with the other attendee's token, the meeting keeps id 202 but has the new slot and
        // requestor 101, and it is pending again.
        JsonArray benSees = api(tokenOf("ben@example.com", "ben-pass-2"), "GET", "meeting/thing/user_id?search=101", null).getAsJsonArray();
        JsonObject moved = benSees.get(0).getAsJsonObject();
        assertEquals(202, moved.get("meeting_id").getAsInt());
        assertEquals(4, moved.get("slot_id").getAsInt());
        assertEquals(101, moved.get("requestor_id").getAsInt());
        assertEquals("pending", moved.get("status").getAsString());

        // A third pending request reaches the event's limit of 3: the next profile's request stops with the limit message.
        api(anna, "POST", "meeting", "{\"container_id\":1,\"location_id\":1,\"slot_id\":5,\"attendee_ids\":[105]}");
        // The POST above adds the third pending request without the form. The profile's meet
        // button then checks the limit and shows a toast instead of opening CreateMeetingFragment.
        MainFragmentActivity.showSimpleProfileDialogFromRight(102);
        until(() -> top(main).getView().findViewById(R.id.card_icons_meet_btn) != null);
        // Toasts are reset first, so the wait only sees the toast raised by this click.
        ShadowToast.reset();
        top(main).getView().findViewById(R.id.card_icons_meet_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Pending meetings limit reached popup", ShadowToast.getTextOfLatestToast());
        assertFalse(top(main) instanceof CreateMeetingFragment);
    }
}
