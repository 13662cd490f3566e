package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The meeting request's rules on the server: a timeslot taken meanwhile is refused with the screen's generic error and nothing is stored;
// a request past the event's pending limit gets the limit message.
public class MeetingRequestRulesTest extends MeetingFlows {
    @Test
    public void takenTimeslotAndPendingLimitRefused() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        View form = requestForm(main, 104);
        pick(form, R.id.meeting_date_layout_ll, 0);
        pick(form, R.id.meeting_time_layout_ll, 0);
        pick(form, R.id.meeting_location_layout_ll, 0);
        // Meanwhile Anna's own request to Eva takes that 09:30 slot.
        String anna = tokenOf("anna@example.com", "anna-pass-1");
        api(anna, "POST", "meeting", "{\"container_id\":1,\"location_id\":1,\"slot_id\":2,\"attendee_ids\":[105]}");
        ShadowToast.reset();
        form.findViewById(R.id.meeting_request_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, api(anna, "GET", "meeting/thing/user_id?search=104", null).getAsJsonArray().size());

        // Two more pending requests reach the event's limit of 3.
        api(anna, "POST", "meeting", "{\"container_id\":1,\"location_id\":1,\"slot_id\":4,\"attendee_ids\":[102]}");
        api(anna, "POST", "meeting", "{\"container_id\":1,\"location_id\":1,\"slot_id\":5,\"attendee_ids\":[103]}");
        ShadowToast.reset();
        form.findViewById(R.id.meeting_request_btn).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Pending meetings limit reached popup", ShadowToast.getTextOfLatestToast());
        assertEquals(0, api(anna, "GET", "meeting/thing/user_id?search=104", null).getAsJsonArray().size());
    }
}
