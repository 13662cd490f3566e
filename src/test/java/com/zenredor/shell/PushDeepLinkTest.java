/*
 * Follows three ways a push reaches the user: tapping a OneSignal notification before the main
 * screen opens, tapping the app's own chat notification, and local broadcasts the push service
 * sends while the app is in front. Each path must end on the matching screen: the session details,
 * a chat with the sender, or the other person's profile. The opened handler is called and the
 * notification's intent opened directly, so the test drives the same entry points a real tap
 * would.
 */
package com.zenredor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.push.NotificationBuilder;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

public class PushDeepLinkTest extends ShellFlows {
    @Test
    public void pushOpensSessionChatAndProfile() throws Exception {
        // The app is opened by tapping a push with an action, as OneSignal hands it to the app's handler.
        OSNotification notification = new OSNotification.OSNotificationBuilder()
                .setTitle("Keynote").setBody("Starts soon")
                .setAdditionalData(new JSONObject().put("action", "view_session").put("session_id", "11"))
                .build();
        // The handler is read from OneSignal's private static field by reflection, so the test
        // calls the very handler the app registered.
        Field handler = OneSignal.class.getDeclaredField("notificationOpenedHandler");
        handler.setAccessible(true);
        ((OneSignal.OSNotificationOpenedHandler) handler.get(null)).notificationOpened(
                new OSNotificationOpenedResult(notification, new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
        // Signing in after the tap shows that the push's session action is kept and carried out
        // once the main screen opens.
        MainFragmentActivity main = signIn("anna@example.com", "anna-pass-1");
        assertTrue(top(main) instanceof SessionDetailsFragment);
        assertShows(top(main).getView(), "Opening keynote: How people meet");

        // A chat push for Chloe's message: tapping it runs the notification's own intent.
        Notification push = new NotificationBuilder().buildNotification(main, 1001, "Chloe Dupont", "New message", "Zenredor", 1, 103, null);
        // The notification's content intent is unwrapped to the intent it would start, which is
        // then opened as the deep-link screen.
        Intent tapped = shadowOf(push.contentIntent).getSavedIntent();
        AppHost.open(DeeplinkingHandlerActivity.class, tapped);
        // The deep-link screen hands on to a new main screen, which the rest of the test uses.
        main = (MainFragmentActivity) AppHost.next(3000);
        AppHost.settle(2000);
        assertTrue(top(main) instanceof ChatFragment);
        assertShows(top(main).getView(), "Likewise - see you at the expo.");
        // The first visible text in the chat is the other person's name, showing which
        // conversation was opened.
        assertEquals("Chloe Dupont", AppHost.visibleTexts(top(main).getView()).get(0));

        // The push service's foreground receivers hand on a chat message and an accepted meeting.
        Intent message = new Intent("CHAT_MESSAGE_RECEIVED").putExtra("thingID", 102L);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it;
        // the thingID extra picks the conversation.
        LocalBroadcastManager.getInstance(main).sendBroadcast(message);
        AppHost.settle(2000);
        assertTrue(top(main) instanceof ChatFragment);
        assertEquals("Ben Carter", AppHost.visibleTexts(top(main).getView()).get(0));
        Intent meeting = new Intent("MEETING_RECEIVED").putExtra("request", "accept_meeting").putExtra("userID", 102L);
        // The accepted meeting is checked only after the next sign-in, when the main screen opens
        // the other person's profile.
        LocalBroadcastManager.getInstance(main).sendBroadcast(meeting);
        AppHost.settle(500);
        // The accepted meeting opens the other person's profile when the main screen next opens.
        main = signIn("anna@example.com", "anna-pass-1");
        assertTrue(top(main) instanceof ThingPopupFragment);
        assertShows(top(main).getView(), "Ben Carter");
    }
}
