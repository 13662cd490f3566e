/*
 * One long Robolectric flow for a signed-in user's chat against the backend. The test opens the
 * chats tab, narrows the chat list with the top search, opens the conversation and sends a
 * message. It then receives a reply that the other participant posts through direct HTTP calls
 * made with tokenOf and as. Last, it checks an offline send and a send after the other participant
 * removes the connection. The steps share state in order: each expected message count builds on
 * the earlier steps, starting from three messages and rising to five.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.ChatItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ChatTest extends ChatFlows {
    @Test
    public void chatListToConversationSendPollMarkRead() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        // Presses the chats tab again on each pass until the ViewPager is on page 1, because early
        // clicks can come while the main screen is still setting up its pages.
        until("the chats tab", 15000, () -> {
            main.findViewById(R.id.toolbar_chats_fl).performClick();
            AppHost.settle(500);
            return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 1;
        });
        // Waits until the chat list shows both the contact's name and an unread count of "1".
        until("Chloe's chat with one unread", 15000, () -> find(main, ChatListFragment.class) != null
                && shows(find(main, ChatListFragment.class).getView(), "Chloe Dupont") && shows(find(main, ChatListFragment.class).getView(), "1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());

        RecyclerView chats = find(main, ChatListFragment.class).getView().findViewById(R.id.fragment_chat_list_rv);
        EditText search = main.findViewById(R.id.global_search);
        search.requestFocus();
        search.setText("zzz");
        // "zzz" matches no chat, so the adapter must drop to zero; "chlo" must then leave exactly
        // one row.
        until("no chat found", 10000, () -> chats.getAdapter().getItemCount() == 0);
        search.setText("chlo");
        until("Chloe's chat found", 10000, () -> chats.getAdapter().getItemCount() == 1 && row(chats, "Chloe Dupont") != null);
        row(chats, "Chloe Dupont").findViewById(R.id.list_item_chat_list_fl).performClick();
        ChatFragment chat = onTop(main, ChatFragment.class);
        // The conversation starts with three messages, and the last of them is checked by text.
        until("the conversation", 10000, () -> messages(chat).size() == 3);
        assertEquals("Table 1 at nine works for me.", messages(chat).get(2));
        // Fetches page 1 of the chat list over the app's Retrofit API, blocking. An unread count
        // of zero shows that opening the conversation marked it read on the server.
        ChatItem read = RetrofitApi.getInstance().getApiInterface().getChatList(1).toBlocking().first().data.get(0);
        assertEquals(0, read.getNewMessagesCount().intValue());

        ((EditText) chat.getView().findViewById(R.id.fragment_chat_et)).setText("See you there");
        chat.getView().findViewById(R.id.fragment_chat_send_btn).performClick();
        // The other participant's token comes from signing in over HTTP, as their own app would.
        String chloe = tokenOf("chloe@example.com", "chloe-pass-3");
        // The server's last message in the thread with user 101 must be the text just sent.
        until("the message on the server", 10000, () -> last(chloe).equals("See you there"));

        as(chloe, "POST", "chat/thing/101", message("Bring the prototype"));
        // The app must pick up the reply within 25000 ms. The count goes from 3, plus the sent
        // message, plus the reply, to 5, so index 3 is the sent text and index 4 is the reply.
        until("the polled reply", 25000, () -> messages(chat).size() == 5);
        assertEquals("Bring the prototype", messages(chat).get(4));
        assertEquals("See you there", messages(chat).get(3));

        // Offline, a message that cannot go out comes back to the box instead of being lost.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi NetworkInfo, not null, simulates losing the connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        EditText input = chat.getView().findViewById(R.id.fragment_chat_et);
        input.setText("Running late");
        chat.getView().findViewById(R.id.fragment_chat_send_btn).performClick();
        // The unsent text must come back into the input, and the input must be enabled again.
        until("the message back in the box", 10000, () -> "Running late".equals(input.getText().toString()) && input.isEnabled());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The server's last message is still the reply, so "Running late" never reached it.
        assertEquals("Bring the prototype", last(chloe));

        // Once Chloe has disconnected, a message to her is refused and the conversation emptied.
        as(chloe, "DELETE", "thing/user_id/mutual/101", null);
        ((EditText) chat.getView().findViewById(R.id.fragment_chat_et)).setText("Still on?");
        // After the other participant deletes the mutual connection, sending must show the refusal
        // toast and clear the message list, and the server thread must stay unchanged.
        chat.getView().findViewById(R.id.fragment_chat_send_btn).performClick();
        until("the refusal", 10000, () -> "You are not connected to this user".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(messages(chat).isEmpty());
        assertEquals("Bring the prototype", last(chloe));
    }

    /**
     * The body for posting a message to user 101 in the chat endpoint's field names.
     */
    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("reciever_user_id", 101);
        o.addProperty("message", text);
        return o;
    }

    /**
     * Returns the text of the thread's last message as seen by the given token's user. The
     * IOException is wrapped as unchecked, so this can run inside the BooleanSupplier lambdas
     * passed to until.
     */
    private static String last(String token) {
        try {
            JsonArray all = as(token, "GET", "chat/thing/101", null).getAsJsonArray();
            return all.get(all.size() - 1).getAsJsonObject().get("message").getAsString();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the messages from the ListView's adapter items rather than its child views, so
     * messages scrolled out of view are counted too.
     */
    private static List<String> messages(ChatFragment chat) {
        ListView list = chat.getView().findViewById(R.id.fragment_chat_lv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((com.zenredor.util.retrofit.models.ChatMessage) list.getAdapter().getItem(i)).getMessage());
        }
        return texts;
    }
}
