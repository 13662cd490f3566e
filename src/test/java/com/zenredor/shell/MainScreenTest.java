/*
 * Walks a signed-in user's main screen through its tabs and top bar: the page count and unread
 * indicators, the global search with its results and cancel, the chats tab where the same field
 * filters conversations, the schedule tab's first-time overlay, the three-step Back exit, and the
 * profile and event icons. All steps run in order on one screen, so each relies on the state the
 * previous one left, such as the pager position and whether the overlay was already dismissed.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.GlobalSearchFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.testing.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends ShellFlows {
    @Test
    public void tabsTopBarSearchOverlayAndBack() {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        View menu = menu(main).getView();
        ViewPager pager = menu.findViewById(R.id.viewpager);
        // Anna's event has a home feed and lets her chat: feed, chats, schedule, notifications, more.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(menu(main).getMenuViewPagerItem(0) instanceof UserfeedFragment);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar_chats_fl).getVisibility());
        // Her unread message and the meeting waiting for her answer light the indicators.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar_unread_meetings_indicator).getVisibility());

        // The field is focused before the text is typed; results appear in a separate container,
        // which assertShows polls for up to five seconds.
        EditText search = menu.findViewById(R.id.global_search);
        search.requestFocus();
        AppHost.settle(500);
        search.setText("Carter");
        AppHost.settle(2000);
        assertShows(menu.findViewById(R.id.global_search_results_container), "Ben Carter");
        // Cancelling closes the search so the next step starts from the tabs.
        menu.findViewById(R.id.search_cancel_button).performClick();

        // On the chats tab the same field searches the conversations instead.
        menu.findViewById(R.id.toolbar_chats_fl).performClick();
        AppHost.settle(2000);
        // Page 1 is the chats page because this user may chat; the list must show a known
        // conversation before filtering so its later absence means something.
        View chats = menu(main).getMenuViewPagerItem(1).getView();
        assertShows(chats, "Chloe Dupont");
        search.requestFocus();
        search.setText("Carter");
        AppHost.settle(2000);
        // On this tab the global search fragment is never added; the typed name instead hides the
        // conversation that does not match.
        assertFalse(GlobalSearchFragment.getInstance().isAdded());
        assertFalse(AppHost.visibleTexts(chats).contains("Chloe Dupont"));

        // The schedule tab shows the first-time overlay once; Back does not pass it.
        menu.findViewById(R.id.toolbar_meetings_fl).performClick();
        AppHost.settle(1500);
        // The overlay container holds one child while the first-time overlay is up and none once
        // it is dismissed.
        ViewGroup overlay = menu.findViewById(R.id.overlay_container);
        assertEquals(1, overlay.getChildCount());
        // Back leaves the overlay in place; only its own button removes it, and that also clears
        // the first-time flag so it is not shown again.
        main.onBackPressed();
        assertEquals(1, overlay.getChildCount());
        overlay.findViewById(R.id.overlay_button).performClick();
        AppHost.settle(500);
        assertEquals(0, overlay.getChildCount());
        assertFalse(App.data.isFirstTimeOnMeetings());

        // Back goes home first, then asks for a second press, then leaves for the home screen.
        main.onBackPressed();
        AppHost.settle(500);
        // The first Back from the schedule tab returns the pager to page 0, the home tab.
        assertEquals(0, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // The third press starts the device's home screen, seen as a started intent with the HOME
        // category.
        main.onBackPressed();
        Intent home = shadowOf(main.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The profile icon puts the profile fragment on top, and Back returns to the menu
        // fragment.
        menu.findViewById(R.id.profile_icon_container).performClick();
        AppHost.settle(1500);
        assertTrue(top(main) instanceof ProfileFragment);
        main.onBackPressed();
        AppHost.settle(1000);
        assertTrue(top(main) instanceof MenuFragment);
        // The event icon opens the current event's community profile, which must show the event's
        // name.
        menu.findViewById(R.id.event_icon_container).performClick();
        AppHost.settle(1500);
        assertTrue(top(main) instanceof CommunityProfileDialogFragment);
        assertShows(top(main).getView(), "Future Tech Expo 2030");
    }
}
