/*
 * Feeds a RecyclerView with CommonConnection entries, each shown as a circular picture loaded
 * through GlideUtils, plus a name. The adapter holds the very list passed to its constructor, or a
 * new empty list when that argument is null. Changes the caller makes to that list are therefore
 * what getItemCount and later binds see. Each view holder looks up its two views and sets the name
 * font once, when it is created, and onBindViewHolder only fills them for a position.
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
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.CommonConnection;

import java.util.ArrayList;

public class ProfileConnectionsAdapter extends RecyclerView.Adapter<ProfileConnectionsAdapter.ViewHolder> {
    private ArrayList<CommonConnection> mConnectionList;
    private Context mContext;

    public ProfileConnectionsAdapter(Context context, ArrayList<CommonConnection> connnectionList) {
        mContext = context;
        if (connnectionList != null)
            mConnectionList = connnectionList;
        else
            mConnectionList = new ArrayList<CommonConnection>();
    }

    /**
     * Only replaces a null list with an empty one. The constructor already leaves the field
     * non-null.
     */
    protected void setList() {
        if (mConnectionList == null)
            mConnectionList = new ArrayList<CommonConnection>();
    }

    public CommonConnection getItem(int position) {
        return mConnectionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A fresh row view is inflated for each holder the RecyclerView creates, and binding then
        // reuses that view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_connections, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mConnectionName.setText(getItem(position).getName());
        GlideUtils.loadImage(holder.mConnectionImage, getItem(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }

    @Override
    public int getItemCount() {
        return mConnectionList.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mConnectionImage;
        TextView mConnectionName;

        public ViewHolder(View itemView) {
            super(itemView);
            // bindView must run first, because setFont below uses mConnectionName, which stays
            // null until findViewById fills it.
            bindView(itemView);
            FontContainer.setFont(App.latoRegular, mConnectionName);
        }

        protected void bindView(View itemView) {
            mConnectionImage = itemView.findViewById(R.id.connection_image_ib);
            mConnectionName = itemView.findViewById(R.id.connection_name_tv);
        }
    }
}
