/*
 * Feeds a RecyclerView with User entries kept in an internal list that only grows. addItems
 * appends to the list, getItemCount reports its size, and onBindViewHolder reads the entry at the
 * bound position to fill a name label and a circular picture. Each row's click passes that user's
 * id to MainFragmentActivity.showProfileDialog. addItems calls no notify method, so whoever adds
 * items must signal the change before new rows appear.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;

/**
 * Horizontal row of the user's connections in a community; a tap opens that person's profile.
 */
public class CommunityConnectionsAdapter extends RecyclerView.Adapter<CommunityConnectionsAdapter.ViewHolder> {

    /**
     * Final and only ever appended to; the positions RecyclerView hands to onBindViewHolder index
     * straight into it.
     */
    private final ArrayList<User> mConnectionList = new ArrayList<>();
    private final Context mContext;

    public CommunityConnectionsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends the given users; a null list adds nothing.
     */
    public void addItems(ArrayList<User> users) {
        if (users != null) {
            mConnectionList.addAll(users);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout_* attributes on the row XML's root are not applied at
        // inflate time.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_connections, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final User user = mConnectionList.get(position);
        holder.mConnectionName.setText(user.getName());
        GlideUtils.loadImage(holder.mConnectionImage, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        // The user is captured per bind, so a recycled row opens the profile of the user it
        // currently shows. getId() is unboxed with longValue(), so a null id throws when the row
        // is tapped.
        holder.itemView.setOnClickListener(v -> MainFragmentActivity.showProfileDialog(user.getId().longValue()));
    }

    @Override
    public int getItemCount() {
        return mConnectionList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mConnectionImage;
        TextView mConnectionName;

        ViewHolder(View itemView) {
            super(itemView);
            mConnectionImage = itemView.findViewById(R.id.connection_image_ib);
            mConnectionName = itemView.findViewById(R.id.connection_name_tv);
            // The font is set once when the holder is created, so recycled rows keep it without
            // rebinding.
            FontContainer.setFont(App.latoRegular, mConnectionName);
        }
    }
}
