/*
 * List adapter for one chat's messages. It fetches App.data's message list on each call and keeps
 * no copy, so a redraw shows whatever the cache holds. When the sender is the current user, the
 * row is end-aligned with white text on a bubble tinted in the global colour. Otherwise the row is
 * start-aligned in dark text on the bubble's own colours. Item ids are positions.
 */
package com.zenredor.util.adapters;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.retrofit.models.ChatMessage;

/**
 * Messages of one conversation, read from App.data's cache for the chat id; the current user's
 * messages sit on the right in the global colour.
 */
public class ChatAdapter extends BaseAdapterNew {

    private final long chatId;

    public ChatAdapter(FragmentActivity activity, long chatId) {
        super(activity);
        this.chatId = chatId;
    }

    @Override
    public int getCount() {
        // App.data must be loaded. The count and the items come from the same cached list, fetched
        // again each time.
        return App.data.getChatMessages(chatId).size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return App.data.getChatMessages(chatId).get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
            // The font is set only when the row is inflated, and recycled rows keep it.
            FontContainer.setFont(App.latoRegular, convertView.findViewById(R.id.chat_message_tv));
        }
        TextView messageTv = convertView.findViewById(R.id.chat_message_tv);
        ChatMessage message = getItem(position);
        boolean mine = message.getSenderId() == App.getCurrentUserId();

        messageTv.setText(message.getMessage());
        ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
        // Both branches set the text colour and the tint, because a recycled row may have shown
        // the other sender before.
        if (mine) {
            messageTv.setTextColor(Color.WHITE);
            // mutate() keeps this tint from reaching other rows that share the bubble drawable.
            messageTv.getBackground().mutate().setTint(Properties.getInstance().getGlobalColor());
        } else {
            messageTv.setTextColor(getContext().getResources().getColor(R.color.text_dark));
            // A null tint list restores the bubble's own colours on a row that was tinted before.
            messageTv.getBackground().mutate().setTintList(null);
        }
        // A message still being sent is shown faded.
        messageTv.setAlpha(message.isLoading() ? 0.5f : 1f);
        return convertView;
    }
}
