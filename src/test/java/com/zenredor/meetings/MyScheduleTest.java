package com.zenredor.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.menu.meetings.MeetingListFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.adapters.MeetingsListAdapter;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The Meetings tab lists my meetings and sessions of the current event by time, past, happening now and upcoming apart.
public class MyScheduleTest extends MeetingFlows {
    @Test
    public void meetingsAndSessionsByTimeAndFilteredByStatus() throws Exception {
        MainFragmentActivity main = signInAsAnna();
        RecyclerView list = tab(main, R.id.toolbar_meetings_fl, R.id.meeting_list_rv);
        until(() -> scheduleTitles(list).size() == 6);
        // The stand-in's schedule: a past meeting, two upcoming ones, the session she attends and two recommended ones.
        assertEquals(Arrays.asList("Meeting: Chloe Dupont", "Meeting: Chloe Dupont", "Meeting: Ben Carter",
                "Opening keynote: How people meet", "Workshop: Badge-free check-in", "Panel: Funding event tech"), scheduleTitles(list));
        MeetingsListAdapter adapter = (MeetingsListAdapter) list.getAdapter();
        assertEquals(-1, adapter.getHeaderId(0));
        assertEquals(2, adapter.getHeaderId(1));
        List<String> pending = AppHost.visibleTexts(scheduleRow(list, "Meeting: Ben Carter"));
        assertTrue(pending.toString(), pending.containsAll(Arrays.asList("Pending", "Accept", "Reschedule", "Cancel", "Table 2")));

        // The past meeting moved to now: after a pull to refresh it shows under "happening now".
        long now = System.currentTimeMillis() / 1000;
        backend.moveMeeting(203, now - 600, now + 1200);
        ((MeetingListFragment) FragmentManager.findFragment(list)).onRefresh();
        until(() -> adapter.getHeaderId(0) == 1);
        assertEquals(1, adapter.getHeaderId(0));
        assertEquals(2, adapter.getHeaderId(1));
        MeetingsListAdapter.ViewHeaderHolder header = adapter.onCreateHeaderViewHolder(list);
        adapter.onBindHeaderViewHolder(header, 0);
        assertEquals(Collections.singletonList(App.data.getTranslation().scheduleHeaderHappeningNow), AppHost.visibleTexts(header.itemView));

        // The feed's "pending" block opens the schedule filtered to the requests that wait for an answer.
        UserfeedItem block = new Gson().fromJson("{\"title\":\"Pending\",\"content_context\":\"pending\"}", UserfeedItem.class);
        MainFragmentActivity.showMyScheduleScreen(block);
        until(() -> top(main) instanceof ScheduleFragment && top(main).getView().findViewById(R.id.meeting_list_rv) != null);
        RecyclerView filtered = top(main).getView().findViewById(R.id.meeting_list_rv);
        until(() -> scheduleTitles(filtered).size() == 1);
        assertEquals(Collections.singletonList("Meeting: Ben Carter"), scheduleTitles(filtered));
    }
}
