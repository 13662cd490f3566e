package com.zenredor.menu.chat.list;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.ChatItem;

import java.util.ArrayList;

/**
 * Adapter for chat list
 * @see RecyclerView.Adapter
 *
 * setup:
 *  - 1. create object of {@link ChatListAdapter} in your fragment/activity class
 *  - 2. recyclerView.setAdapter(chatListAdapter);
 *
 * data model required for this adapter:
 *  - {@link ChatItem}
 *
 * other actions:
 *  - {@link com.zenredor.menu.chat.list.ChatListAdapter.OnChatItemListListener} (onChatItemPressed(int position) -
 *      listen for clicks on each row of chat list)
 *
 */

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    private ArrayList<ChatItem> chatItems = new ArrayList<>();
    private OnChatItemListListener onChatItemListListener;

    /**
     * Default constructor
     * @param chatItems - list of chats to be populated
     * @param onChatItemListListener - listener for adapter to communicate with another classes
     */
    public ChatListAdapter(ArrayList<ChatItem> chatItems, OnChatItemListListener onChatItemListListener) {
        this.chatItems = chatItems;
        this.onChatItemListListener = onChatItemListListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return chatItems.size();
    }

    public ChatItem getItem(int position) {
        return chatItems.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ChatItem chatItem = chatItems.get(position);
        holder.listItemChatListNameTv.setText(chatItem.getName());
        if (chatItem.getLastMessage() == null || "".equalsIgnoreCase(chatItem.getLastMessage()) || chatItem.getLastMessage().length() == 0) {
            holder.listItemChatListDateTv.setVisibility(View.GONE);
        } else {
            holder.listItemChatListDateTv.setVisibility(View.VISIBLE);
            holder.listItemChatListDateTv.setText(
                    NewDateUtils.getInstance()
                            .formatChatTime(chatItem.getLastMessageDate() ,DateUtils.isToday(chatItem.getLastMessageDate() * 1000L)));
        }
        holder.listItemChatListCountTv.setVisibility(View.VISIBLE);
        holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.VISIBLE);
        UIUtils.setDrawableGlobalTint(holder.listItemChatListNewMessageIndicatorIv);

        UIUtils.setBackgroundDrawableGlobalTint(holder.listItemChatListCountTv);
        holder.listItemChatListCountTv.setText(String.valueOf(chatItem.getNewMessagesCount()));
        if(chatItem.getLastMessage() != null) {
            holder.listItemChatListPeekTv.setText(chatItem.getLastMessage());
        } else {
            holder.listItemChatListPeekTv.setVisibility(View.GONE);
        }

        if (chatItem.getNewMessagesCount() > 0) {
            holder.listItemChatListCountTv.setVisibility(View.VISIBLE);
            holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.VISIBLE);
            holder.listItemChatListNameTv.setTextColor(Properties.getInstance().getGlobalColor());
            FontContainer.setFont(App.latoBold, holder.listItemChatListNameTv);
        } else {
            holder.listItemChatListCountTv.setVisibility(View.GONE);
            holder.listItemChatListNewMessageIndicatorIv.setVisibility(View.GONE);
            holder.listItemChatListNameTv.setTextColor(holder.listItemChatListNameTv.getContext().getResources().getColor(R.color.text_dark));
            FontContainer.setFont(App.latoRegular, holder.listItemChatListNameTv);
        }

        holder.listItemChatListFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onChatItemListListener.onChatItemPressed(position);
            }
        });
        if (!TextUtils.isEmpty(chatItem.getPictureUrl())) {
            GlideUtils.loadImage(holder.listItemChatListNnetworkIv, chatItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        } else {
            GlideUtils.loadImage(holder.listItemChatListNnetworkIv, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }

    public void setChatItems(final ArrayList<ChatItem> chatItems) {
        this.chatItems = chatItems;
    }

    /**
     * Callback to listen for different actions on chat list
     * Communication with {@link ChatListAdapter} is done with {@link ChatListFragment}
     */
    public interface OnChatItemListListener {
        /**
         * Callback for click on each row of chat list
         * @param position - index of chat to be clicked
         */
        void onChatItemPressed(int position);
    }

    /**
     * View holder containing all necessary views to inflate data to UI
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView listItemChatListNnetworkIv;
        public TextView listItemChatListNameTv;
        public TextView listItemChatListPeekTv;
        public TextView listItemChatListDateTv;
        public TextView listItemChatListCountTv;
        public ImageView listItemChatListNewMessageIndicatorIv;
        public FrameLayout listItemChatListFl;

        public ViewHolder(View v) {
            super(v);
            bindView(v);
        }

        protected void bindView(View v) {
            listItemChatListNnetworkIv = v.findViewById(R.id.list_item_chat_list_nnetwork_iv);
            listItemChatListNewMessageIndicatorIv = v.findViewById(R.id.list_item_chat_list_new_message_indicator_iv);
            listItemChatListNameTv = v.findViewById(R.id.list_item_chat_list_name_tv);
            listItemChatListPeekTv = v.findViewById(R.id.list_item_chat_list_peek_tv);
            listItemChatListDateTv = v.findViewById(R.id.list_item_chat_list_date_tv);
            listItemChatListCountTv = v.findViewById(R.id.list_item_chat_list_count_tv);
            listItemChatListFl = v.findViewById(R.id.list_item_chat_list_fl);
        }

    }

}
