/*
 * From the More tab's switch-event dialog, searches for a private event and taps its join toggle,
 * which opens the code screen. It then submits a wrong code and an accepted one. The wrong code
 * must show the error view and leave the user's server-side event list without Investor Circle.
 * Editing the field hides the error at once. The second code, in lower case and with a trailing
 * space, makes container 4 current and adds the event on the server.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.Community.CommunityEnterCodeFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;

public class PrivateEventCodeTest extends EventsFlows {
    @Test
    public void searchPrivateEventAndJoinWithItsCode() throws Exception {
        MainFragmentActivity main = signInAnna();
        main.findViewById(R.id.toolbar_more_fl).performClick();
        until(() -> find(main, MoreFragment.class) != null);
        main.findViewById(R.id.switch_event_container).performClick();
        until(() -> top(main) instanceof CommunityFilterDialogFragment);
        AppHost.settle(1000);
        View filter = ((CommunityFilterDialogFragment) top(main)).getView();
        ((EditText) filter.findViewById(R.id.community_overlay_search_et)).setText("Investor");
        ListView found = filter.findViewById(R.id.community_overlay_search_lv);
        // The search list fills after the text change, so wait for rows before reading them.
        until(() -> found.getChildCount() > 0);
        // Exactly one result; its joined text also includes the toggle's own text.
        assertEquals("Investor Circle|Communities join button join", texts(found));
        row(found, "Investor Circle").findViewById(R.id.list_item_community_toggle_tb).performClick();
        until(() -> top(main) instanceof CommunityEnterCodeFragment);
        AppHost.settle(500);
        View enter = ((CommunityEnterCodeFragment) top(main)).getView();
        // The error view is taken once here and read after each submission.
        TextView error = enter.findViewById(R.id.gripenter_error_tv);

        ((EditText) enter.findViewById(R.id.gripenter_et)).setText("DS2030");
        enter.findViewById(R.id.gripenter_btn).performClick();
        until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Email or password is incorrect.", error.getText().toString());
        assertFalse(server("thing/user_id/container").toString().contains("Investor Circle"));

        ((EditText) enter.findViewById(R.id.gripenter_et)).setText("ic2030 ");
        // Checked straight after setText with no wait, so editing the code clears the error
        // immediately.
        assertEquals(View.INVISIBLE, error.getVisibility());
        enter.findViewById(R.id.gripenter_btn).performClick();
        // Success is seen through App.data switching to container 4; the server's event list is
        // checked right after.
        until(() -> App.data.getContainer().getId() == 4);
        assertEquals(4, App.data.getContainer().getId());
        assertTrue(server("thing/user_id/container").toString().contains("Investor Circle"));
    }
}
