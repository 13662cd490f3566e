/*
 * Shows user search results as a scrolling list of rows, each with photo, name, job line, meeting
 * location, location and a connected marker. The adapter holds the list and a click listener, and
 * onBindViewHolder hands each User to ViewHolder.setData. setData fills the views and routes row
 * clicks back through the listener.
 */
package com.zenredor.adapters;

import android.text.TextUtils;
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
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchAdapter extends RecyclerView.Adapter<GlobalSearchAdapter.ViewHolder> {

    /**
     * Callback that receives the User of a tapped row.
     */
    public interface OnUserClickedListener {
        void onUserClicked(User user);
    }

    private List<User> searchResults = new ArrayList<>();
    private OnUserClickedListener onUserClickedListener;

    /**
     * Keeps the given list reference, so later changes the caller makes to that list are what the
     * adapter reads on its next count or bind.
     */
    public GlobalSearchAdapter(List<User> searchResults, OnUserClickedListener onUserClickedListener) {
        this.searchResults = searchResults;
        this.onUserClickedListener = onUserClickedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GlobalSearchAdapter.ViewHolder holder, int position) {
        holder.setData(searchResults.get(position));
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    /**
     * Only swaps the reference; no notify call is made here, so rows redraw when a notify method
     * is called on the adapter.
     */
    public void setSearchResults(List<User> searchResults) {
        this.searchResults = searchResults;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * User most recently bound; the click listener reads this field, so a recycled holder
         * reports the user it shows now.
         */
        private User data;
        TextView name, jobtitle, defaultMeetingLocation, location;
        ImageView photo, connectionIcon;
        View locationContainer, locationDot;

        public ViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);

            // Fonts are set once per holder because they do not depend on the bound user.
            FontContainer.setFont(App.latoBold, name);
            FontContainer.setFont(App.latoRegular, jobtitle, location, defaultMeetingLocation);
        }

        protected void bindView(View view) {
            name = view.findViewById(R.id.name);
            jobtitle = view.findViewById(R.id.jobtitle);
            defaultMeetingLocation = view.findViewById(R.id.default_meeting_location);
            locationContainer = view.findViewById(R.id.location_container);
            locationDot = view.findViewById(R.id.location_dot);
            location = view.findViewById(R.id.location);
            photo = view.findViewById(R.id.photo);
            connectionIcon = view.findViewById(R.id.connection_icon);
        }

        public void setData(User data) {
            this.data = data;

            name.setText(data.getName());

            // Headline is preferred; the summary is shown when the headline is null or empty.
            if (TextUtils.isEmpty(data.getHeadline())){
                jobtitle.setText(data.getSummary());
            }else{
                jobtitle.setText(data.getHeadline());
            }

            GlideUtils.loadImage(photo, data.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);

            // The listener is set again on every bind; with a null callback, clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onUserClickedListener != null) {
                        onUserClickedListener.onUserClicked(ViewHolder.this.data);
                    }
                }
            });

            // Visibility is set in both branches because holders are recycled and would otherwise
            // keep the previous row's state.
            if (TextUtils.isEmpty(data.getDefaultMeetingLocation())){
                defaultMeetingLocation.setVisibility(View.GONE);
            }else{
                defaultMeetingLocation.setVisibility(View.VISIBLE);
                defaultMeetingLocation.setText(data.getDefaultMeetingLocation());
            }

            if (TextUtils.isEmpty(data.getLocation())){
                locationContainer.setVisibility(View.GONE);
            }else{
                locationContainer.setVisibility(View.VISIBLE);
                location.setText(data.getLocation());
            }

            UIUtils.setDrawableGlobalTint(locationDot);
            // The dot acts as a separator and shows only when both meeting location and location
            // have text.
            if (!TextUtils.isEmpty(data.getDefaultMeetingLocation()) && !TextUtils.isEmpty(data.getLocation())){
                locationDot.setVisibility(View.VISIBLE);
            }else{
                locationDot.setVisibility(View.GONE);
            }

            // The icon shows only when a connection exists and its status is CONNECTED; no
            // connection or any other status hides it.
            if (data.getConnectionWithUser() != null && data.getConnectionWithUser().getStatus() == Connection.STATUS.CONNECTED){
                connectionIcon.setVisibility(View.VISIBLE);
            }else{
                connectionIcon.setVisibility(View.GONE);
            }
        }
    }
}
