/*
 * Signs in, opens the list of people interested in the user from the More tab, and opens one
 * person's row to reach a chat that first shows an interested-in-you panel. The handshake button
 * turns that panel into a connection. The test confirms the connection on screen and again by
 * asking the server through the app's own Retrofit client. A typed message is then sent and looked
 * up on the server the same way.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.ChatMessage;
import com.zenredor.util.retrofit.models.Connection;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

public class InterestedChatTest extends ChatFlows {
    @Test
    public void interestedInYouPanelConnectsThenSends() throws Exception {
        MainFragmentActivity main = AppHost.signIn("gina@example.com", "gina-pass-1");
        tab(main, R.id.toolbar_more_fl, MoreFragment.class);
        find(main, MoreFragment.class).getView().findViewById(R.id.fragment_more_rec_interstedinyou_fl).performClick();
        ListProfileFragment list = onTop(main, ListProfileFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.attendee_list_rv);
        until("Hugo, interested in Gina", 10000, () -> shows(rows, "Hugo Lind"));
        row(rows, "Hugo Lind").findViewById(R.id.item_expanded_list_fl).performClick();

        ChatFragment chat = onTop(main, ChatFragment.class);
        // The panel title is the loaded translation with the first name put in place of its
        // <user_name> placeholder, so the check follows the translation text and not a fixed
        // string.
        String title = App.data.getTranslation().chatInterestedTitle.replace("<user_name>", "Hugo");
        until("the interested-in-you panel", 10000, () -> shows(chat.getView(), title));
        chat.getView().findViewById(R.id.button_handshake).performClick();
        until("the connected status", 10000, () -> shows(chat.getView(), App.data.getTranslation().connectionStatusConnected));
        // This synchronous call runs outside the UI, so the server itself must record the
        // connection to user 108 as CONNECTED, not only the screen.
        assertEquals(Connection.STATUS.CONNECTED, RetrofitApi.getInstance().getApiInterface().getConnectionToUser(108).execute().body().data.getStatus());

        ((EditText) chat.getView().findViewById(R.id.fragment_chat_et)).setText("Thanks for reaching out");
        chat.getView().findViewById(R.id.fragment_chat_send_btn).performClick();
        // Exactly one message must reach the server; the condition would stay false if the send
        // were posted twice.
        until("the message on the server", 10000, () -> sent().size() == 1);
        assertEquals("Thanks for reaching out", sent().get(0).getMessage());
    }

    /**
     * Reads the chat with user 108 synchronously. The IOException is rethrown unchecked so the
     * helper can be used inside the wait condition's lambda.
     */
    private static List<ChatMessage> sent() {
        try {
            return RetrofitApi.getInstance().getApiInterface().getChatMessagesCall(108).execute().body().data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
