/*
 * Shows a scrolling list of users, each row with the user's name, headline, picture and an arrow,
 * and reports row taps to a listener the caller supplies. The constructor stores the list and the
 * listener. RecyclerView then calls onCreateViewHolder to inflate item_recommendation rows, where
 * the ViewHolder looks up the child views once, and calls onBindViewHolder to fill them for each
 * position. getItemCount, getItem and binding all read whichever list was last passed to the
 * constructor or to setUserList.
 */
package com.zenredor.menu.more;

import android.content.Context;
import android.text.TextUtils;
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
import com.zenredor.lists.ListExpandedAdapter;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;
import java.util.List;

public class RecommendationAdapter extends RecyclerView.Adapter<RecommendationAdapter.ViewHolder> {
    private ListExpandedAdapter.OnListExpandedAdapterListener onListExpandedAdapterListener;
    private LayoutInflater mInflater;
    private List<User> userList = new ArrayList<>();
    private String layout;
    public static final String TAG = RecommendationAdapter.class.getCanonicalName();
    ArrayList<String> previousStartName = new ArrayList<>();
    // data is passed into the constructor

    public RecommendationAdapter(Context context, List<User> userList, String layout, ListExpandedAdapter.OnListExpandedAdapterListener onListExpandedAdapterListener) {
        this.mInflater = LayoutInflater.from(context);
        this.layout = layout;
        // The list is stored by reference, not copied, so changes the caller makes to it show up
        // on the next bind.
        this.userList = userList;
        this.onListExpandedAdapterListener = onListExpandedAdapterListener;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecommendationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommendation, parent, false);
        RecommendationAdapter.ViewHolder vh = new RecommendationAdapter.ViewHolder(view);
        return vh;
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(RecommendationAdapter.ViewHolder holder, final int position) {
        // Both text views are made visible first because a recycled row may still be GONE from an
        // earlier user whose name or headline was empty. Without this reset, rows would lose their
        // text depending on which view they reuse.
        holder.itemExpandedListTopTv.setVisibility(View.VISIBLE);
        holder.itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
        // A null name and an empty name are both treated as missing, and the top line is hidden
        // rather than left as a blank gap.
        if (userList.get(position).getName() != null && userList.get(position).getName().length() != 0) {
            holder.itemExpandedListTopTv.setText(userList.get(position).getName());
        } else {
            holder.itemExpandedListTopTv.setVisibility(View.GONE);

        }

        if (userList.get(position).getHeadline() != null && userList.get(position).getHeadline().length() != 0) {
            holder.itemExpandedListMiddleTv.setText(userList.get(position).getHeadline());
        } else {
            holder.itemExpandedListMiddleTv.setVisibility(View.GONE);
        }

        // An id of -1 hides the arrow; every other id, including 0, shows it.
        if (userList.get(position).getId() == -1) {
            holder.itemExpandedListArrowIv.setVisibility(View.GONE);
        } else {
            holder.itemExpandedListArrowIv.setVisibility(View.VISIBLE);
        }

        // The listener captures the position this row was bound with and passes it to the caller's
        // onItemPressed. Each bind replaces the listener.
        holder.itemExpandedListFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onListExpandedAdapterListener.onItemPressed(position);
            }
        });

        int avatarSize = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_size);
        int avatarCornerRadius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_corner_radius);
        // A non-empty picture URL loads with rounded corners. A null or empty URL falls back to
        // the bundled placeholder, drawn as a circle.
        if (!TextUtils.isEmpty(userList.get(position).getPictureUrl())) {
            GlideUtils.loadImage(holder.itemExpandedListIv, userList.get(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        } else {
            GlideUtils.loadImage(holder.itemExpandedListIv, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        }
    }

    // convenience method for getting data at click position
    public User getItem(int id) {
        // The argument is a list index, not a user id. An index outside 0 to size-1 makes List.get
        // throw.
        return userList.get(id);
    }
    // total number of rows
    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Keeps the child views found once per inflated row, so binding doesn't repeat the
     * findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder { // stores and recycles views as they are scrolled off screen
        TextView itemExpandedListTopTv, itemExpandedListMiddleTv;
        FrameLayout itemExpandedListFl;
        ImageView itemExpandedListIv, itemExpandedListArrowIv;
        public ViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);

        }

        protected void bindView(View itemView) {
            itemExpandedListTopTv = itemView.findViewById(R.id.item_expanded_list_top_tv);
            itemExpandedListMiddleTv = itemView.findViewById(R.id.item_expanded_list_middle_tv);
            itemExpandedListFl = itemView.findViewById(R.id.item_expanded_list_fl);
            itemExpandedListIv = itemView.findViewById(R.id.item_expanded_list_iv);
            itemExpandedListArrowIv = itemView.findViewById(R.id.item_expanded_list_arrow_iv);
        }
    }

    // allows clicks events to be caught
    public interface OnListExpandedAdapterListener {
        void onItemPressed(int position);
    }

    public void setUserList(List<User> userList) {
        // Replaces the backing list without notifying RecyclerView, so callers must call a notify
        // method afterwards for the rows to refresh.
        this.userList = userList;
    }
}
