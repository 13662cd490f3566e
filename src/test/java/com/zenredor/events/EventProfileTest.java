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
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EventProfileTest extends EventsFlows {
    @Test
    public void e4EventProfileThenE5DeleteOwnEventThenE2JoinAndLeave() throws Exception {
        MainFragmentActivity main = signInAnna();
        // E4 from the top bar: owner, description, tiles, one mutual connection; no reference code for a guest.
        main.findViewById(R.id.event_icon_container).performClick();
        AppHost.settle(2500);
        View profile = top(main).getView();
        String shown = texts(profile);
        assertTrue(shown, shown.startsWith("Future Tech Expo 2030|Details footer button meet members|Details leader|Chloe Dupont|Design Director at Atelier Bleu"));
        assertTrue(shown, shown.endsWith("|Three days of technology, talks and meetings.|Attendees|Details connections|1|Chloe Dupont"));
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);

        // E5: the owner of the private Design Summit sees its code and deletes it.
        main.findViewById(R.id.toolbar_more_fl).performClick();
        AppHost.settle(2000);
        main.findViewById(R.id.switch_event_container).performClick();
        AppHost.settle(2000);
        CommunityFilterDialogFragment filter = (CommunityFilterDialogFragment) top(main);
        ListView joined = filter.getView().findViewById(R.id.community_overlay_joined_lv);
        row(joined, "Design Summit").findViewById(R.id.list_item_community_main_ll).performClick();
        AppHost.settle(2500);
        profile = top(main).getView();
        profile.findViewById(R.id.community_reference_code_toggle).performClick();
        assertTrue(texts(profile).contains("Profile reference code|Profile reference code toggle hide|DS2030"));
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals("Invite network|Alert cancel|Details deactivate community|Details action sheet leave community", texts(settings.getWindow().getDecorView()));
        settings.findViewById(R.id.deactivate_community).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nalert_right_btn).performClick();
        AppHost.settle(2000);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Details deactivate alert confirmation|OK", texts(done.getWindow().getDecorView()));
        assertFalse(server("thing/user_id/container").toString().contains("Design Summit"));
        // Its OK button would fail (the profile never gets its parent dialog): the user leaves with back.
        done.onBackPressed();
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);

        // E2: discover a public event and join it; it becomes the current event.
        filter.getView().findViewById(R.id.community_overlay_discover_btn).performClick();
        AppHost.settle(1000);
        ListView discover = filter.getView().findViewById(R.id.community_overlay_discover_lv);
        row(discover, "Open Data Forum").findViewById(R.id.list_item_community_toggle_tb).performClick();
        AppHost.settle(2500);
        assertEquals(3, App.data.getContainer().getId());
        assertTrue(server("thing/user_id/container").toString().contains("Open Data Forum"));

        // Leave it again from its profile's settings.
        main.getSupportFragmentManager().popBackStack();
        AppHost.settle(1000);
        main.findViewById(R.id.event_icon_container).performClick();
        AppHost.settle(2500);
        profile = top(main).getView();
        assertTrue(texts(profile).startsWith("Open Data Forum|"));
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        settings = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, settings.findViewById(R.id.deactivate_community).getVisibility());
        settings.findViewById(R.id.leave_community).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nalert_right_btn).performClick();
        AppHost.settle(2500);
        assertFalse(server("thing/user_id/container").toString().contains("Open Data Forum"));
        assertFalse(top(main) instanceof CommunityProfileDialogFragment);
    }
}
