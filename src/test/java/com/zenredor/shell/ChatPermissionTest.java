package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.userfeed.ApplicationPermissions;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class ChatPermissionTest extends ShellFlows {
    @Test
    public void chatTabFollowsThePermissionOfTheCurrentEvent() {
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        View menu = menu(main).getView();
        ViewPager pager = menu.findViewById(R.id.viewpager);

        // The permissions answer for her event without can_chat: the chats page and tab go.
        permissions("{\"action\":\"can_meet\"}");
        assertFalse(App.data.isChatEnabled());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, menu.findViewById(R.id.toolbar_chats_fl).getVisibility());
        // Tabs after home move one page down; a chat link opens the person's profile instead.
        menu.findViewById(R.id.toolbar_meetings_fl).performClick();
        AppHost.settle(500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(menu(main).getMenuViewPagerItem(1) instanceof ScheduleFragment);
        main.showChatDialog(103, true);
        AppHost.settle(1500);
        assertTrue(top(main) instanceof ThingPopupFragment);

        // can_chat anywhere in the event's list allows chat again.
        permissions("{\"action\":\"can_meet\"},{\"action\":\"can_chat\"}");
        assertTrue(App.data.isChatEnabled());
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar_chats_fl).getVisibility());
    }

    /** Delivers the server's user/permission answer for event 1 as the app's endpoint does. */
    private static void permissions(String actions) {
        ApplicationPermissions answer = App.gson.fromJson("{\"data\":{\"container_permissions\":[{\"container_id\":1,\"permissions\":["
                + actions + "]}]}}", ApplicationPermissions.class);
        EventBus.getDefault().post(new ApplicationPermissions(true, answer.getData()));
        AppHost.settle(2500);
    }
}
