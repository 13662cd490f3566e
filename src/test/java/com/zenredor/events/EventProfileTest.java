/*
 * Runs one event flow from the main screen. The user reads the current event's profile, then, as
 * owner of the private Design Summit, reveals its reference code, opens its share invitation and
 * deactivates it. Next the user discovers and joins Open Data Forum, which becomes the current
 * event, and finally leaves it from its profile. Screens are checked through their visible texts
 * joined with "|", and each membership change is confirmed by asking the server for the user's
 * containers through the app's own HTTP client. Each step acts on the fragment on top, so it first
 * waits for the previous screen to appear or close.
 */
package com.zenredor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EventProfileTest extends EventsFlows {
    @Test
    public void eventProfileThenDeleteOwnEventThenJoinAndLeave() throws Exception {
        MainFragmentActivity main = signInAnna();
        // The event profile from the top bar: owner, description, tiles, one mutual connection; no reference code for a guest.
        main.findViewById(R.id.event_icon_container).performClick();
        // The profile is read only once its texts end with the mutual connection, the last part to
        // appear.
        until(() -> texts(top(main).getView()).endsWith("|1|Chloe Dupont"));
        View profile = top(main).getView();
        String shown = texts(profile);
        assertTrue(shown, shown.startsWith("Future Tech Expo 2030|Details footer button meet members|Details leader|Chloe Dupont|Design Director at Atelier Bleu"));
        assertTrue(shown, shown.endsWith("|Three days of technology, talks and meetings.|Attendees|Directory|Details connections|1|Chloe Dupont"));
        // Popping the profile and settling return to the main screen before the More tab is
        // opened.
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);

        // The owner of the private Design Summit sees its code and deletes it.
        main.findViewById(R.id.toolbar_more_fl).performClick();
        until(() -> find(main, MoreFragment.class) != null);
        main.findViewById(R.id.switch_event_container).performClick();
        until(() -> row(((CommunityFilterDialogFragment) top(main)).getView().findViewById(R.id.community_overlay_joined_lv), "Design Summit") != null);
        CommunityFilterDialogFragment filter = (CommunityFilterDialogFragment) top(main);
        ListView joined = filter.getView().findViewById(R.id.community_overlay_joined_lv);
        row(joined, "Design Summit").findViewById(R.id.list_item_community_main_ll).performClick();
        // Waits both for the dialog type and for the owner's name, so the profile's data has
        // loaded.
        until(() -> top(main) instanceof CommunityProfileDialogFragment && texts(top(main).getView()).contains("|Anna Berg|"));
        profile = top(main).getView();
        // The toggle reveals the reference code, which then follows the hide label in the texts.
        profile.findViewById(R.id.community_reference_code_toggle).performClick();
        assertTrue(texts(profile).contains("Profile reference code|Profile reference code toggle hide|DS2030"));
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        // The image layout opens the settings dialog, which is the latest dialog; its invite entry
        // opens the share dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.invite_network).performClick();
        AppHost.settle(1000);
        // Its share channels wait for Branch's short links (a host not rebuilt here); the invitation names the event.
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(texts(share.getWindow().getDecorView()).startsWith("Join me at Design Summit|"));
        // The share dialog is closed with its left button before the settings are opened again.
        share.findViewById(R.id.dialog_nalert_left_btn).performClick();
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // For the owner, the settings list the deactivate entry next to the leave entry.
        assertEquals("Invite network|Alert cancel|Details deactivate community|Details action sheet leave community", texts(settings.getWindow().getDecorView()));
        settings.findViewById(R.id.deactivate_community).performClick();
        // The confirmation's right button performs the deactivation.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nalert_right_btn).performClick();
        until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).endsWith("|OK"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Details deactivate alert confirmation|OK", texts(done.getWindow().getDecorView()));
        // The server's list of the user's containers must no longer name the event.
        assertFalse(server("thing/user_id/container").toString().contains("Design Summit"));
        // OK closes the confirmation, the event profile and the event list: the user is on the main screen.
        done.findViewById(R.id.dialog_nalert_right_btn).performClick();
        AppHost.settle(1000);
        assertFalse(done.isShowing());
        // The fragment itself is the failure message, showing which screen was left on top.
        assertTrue(String.valueOf(top(main)), top(main) instanceof MenuFragment);

        // Discover a public event and join it; it becomes the current event.
        main.findViewById(R.id.switch_event_container).performClick();
        until(() -> top(main) instanceof CommunityFilterDialogFragment);
        filter = (CommunityFilterDialogFragment) top(main);
        // Switches the filter dialog to its discover list.
        filter.getView().findViewById(R.id.community_overlay_discover_btn).performClick();
        ListView discover = filter.getView().findViewById(R.id.community_overlay_discover_lv);
        until(() -> row(discover, "Open Data Forum") != null);
        // The row's toggle joins the event.
        row(discover, "Open Data Forum").findViewById(R.id.list_item_community_toggle_tb).performClick();
        // Joining is done once the current container has id 3.
        until(() -> App.data.getContainer().getId() == 3);
        assertEquals(3, App.data.getContainer().getId());
        assertTrue(server("thing/user_id/container").toString().contains("Open Data Forum"));

        // Leave it again from its profile's settings.
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);
        main.findViewById(R.id.event_icon_container).performClick();
        // Waits for the profile of the newly current event.
        until(() -> texts(top(main).getView()).startsWith("Open Data Forum|"));
        profile = top(main).getView();
        assertTrue(texts(profile).startsWith("Open Data Forum|"));
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        settings = ShadowDialog.getLatestDialog();
        // For this event the deactivate entry is hidden, leaving only the leave entry.
        assertEquals(View.GONE, settings.findViewById(R.id.deactivate_community).getVisibility());
        settings.findViewById(R.id.leave_community).performClick();
        // The confirmation's right button leaves the event.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nalert_right_btn).performClick();
        until(() -> !(top(main) instanceof CommunityProfileDialogFragment));
        // Once the profile has closed, the server must no longer list the event.
        assertFalse(server("thing/user_id/container").toString().contains("Open Data Forum"));
        assertFalse(top(main) instanceof CommunityProfileDialogFragment);
    }
}
