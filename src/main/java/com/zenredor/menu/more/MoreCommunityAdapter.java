/*
 * Shows a list of Extension entries as tiles, each with a name and an icon, and reports taps by
 * list position to the listener given at construction. Each ViewHolder looks up its views and sets
 * its font once when created. On each bind, the tile gets its text, its icon and a fresh click
 * handler. That handler disables the tile for 2500 ms after a tap, so quick repeat taps do not
 * reach the listener again.
 */
package com.zenredor.menu.more;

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
import com.zenredor.util.FontContainer;
import com.zenredor.util.TileDrawables;
import com.zenredor.util.retrofit.models.Extension;

import java.util.ArrayList;

public class MoreCommunityAdapter extends RecyclerView.Adapter<MoreCommunityAdapter.ViewHolder> {

    /**
     * Replaced by the constructor argument, so the adapter reads the caller's list and
     * getItemCount follows that list's size.
     */
    private ArrayList<Extension> tileButtons = new ArrayList<>();
    private OnMoreCommunityAdapterListener onMoreCommunityAdapterListener;

    public MoreCommunityAdapter(ArrayList<Extension> tileButtons, OnMoreCommunityAdapterListener onMoreCommunityAdapterListener) {
        this.tileButtons = tileButtons;
        this.onMoreCommunityAdapterListener = onMoreCommunityAdapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_community, parent, false);

        // create ViewHolder
        ViewHolder viewHolder =
                new ViewHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.itemMoreCommunityTv.setText(tileButtons.get(position).getName());
        holder.setData(tileButtons.get(position));

        // Set on every bind, replacing any handler left from an earlier row this holder displayed.
        holder.itemMoreCommunityFl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Reports the position captured when this row was bound.
                        onMoreCommunityAdapterListener.onItemPressed(position);
                        // While disabled, the tile ignores taps, so a double tap calls the
                        // listener once.
                        view.setEnabled(false);

                        // Runs on the view's message queue and re-enables the tile after 2500 ms.
                        view.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setEnabled(true);
                                    }
                                }, 2500);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return tileButtons.size();
    }

    public interface OnMoreCommunityAdapterListener
    {
        public void onItemPressed(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout itemMoreCommunityFl;
        public ImageView itemMoreCommunityIv;
        public TextView itemMoreCommunityTv;

        public ViewHolder(View v) {
            super(v);
            // Must run before setFont, which uses the text view field that bindView fills.
            bindView(v);

            FontContainer.setFont(App.latoRegular, itemMoreCommunityTv);
        }

        protected void setData(Extension extension) {

            // TextUtils.isEmpty is true for both null and an empty string; in either case the icon
            // comes from a bundled drawable looked up by the icon name, otherwise from the URL.
            if (TextUtils.isEmpty(extension.getIconUrl())) {
                GlideUtils.loadImage(itemMoreCommunityIv, TileDrawables.getInstance().getDrawableWithName(extension.getIcon()), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            } else {
                GlideUtils.loadImage(itemMoreCommunityIv, extension.getIconUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        }

        protected void bindView(View v) {
            itemMoreCommunityTv = v.findViewById(R.id.item_more_community_tv);
            itemMoreCommunityFl = v.findViewById(R.id.item_more_community_fl);
            itemMoreCommunityIv = v.findViewById(R.id.item_more_community_iv);
        }
    }
}
