package com.zenredor.util.communities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;
import java.util.Collection;

/***
 * The TileButton Member List Adapter
 */
public class TileButtonMemberListAdapter extends BaseAdapterNew {

    /**
     * The list of connections (users)
     */
    ArrayList<User> mList = new ArrayList<>();


    /***
     * The constructor, passing the context that this adapter
     * was created in.
     *
     * @param context the context
     */
    public TileButtonMemberListAdapter(Context context) {
        super(context);
    }

    /***
     * Add the given connections (users) to the list to display.
     *
     * @param objects list of connections (users)
     */
    public void setList(Collection<User> objects) {
        // Replaces the current list: the fragment shows search results in place of the members.
        mList.clear();
        mList.addAll(objects);
    }

    @Override
    protected void setList() {

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public User getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes when the list changes.
        return i;
    }

    /***
     * Given a list entry number, set the list entry to be whatever
     * is in the list of connections (users) at that position; i.e. item 4
     * in the list will be user 4.
     *
     * @param position the position of the list item
     * @param convertView the resource used to create the list item view
     * @param parent view
     * @return the View of the item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflates and sets up a row only when there is no recycled view; recycled rows reuse the
        // holder stored in their tag.
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.item_nlistview, null);
            holder = new ViewHolder();
            holder.mImage = convertView.findViewById(R.id.list_item_image_iv);
            holder.mTopText = convertView.findViewById(R.id.list_item_top_tv);
            holder.mBottomText = convertView.findViewById(R.id.list_item_bottom_tv);

            // Fonts are set once, when the row is inflated; recycled rows keep them.
            FontContainer.setFont(App.latoRegular, holder.mTopText, holder.mBottomText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(getItem(position) != null) {
            holder.mTopText.setText(getItem(position).getName());
            holder.mBottomText.setText(getItem(position).getJobTitle());
        }

        // A null item, a null picture url or a url of a single space shows the dark circle
        // placeholder.
        if(getItem(position) == null || getItem(position).getPictureUrl() == null || getItem(position).getPictureUrl().equalsIgnoreCase(" ")) {
            GlideUtils.loadImage(holder.mImage, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        } else {
            GlideUtils.loadImage(holder.mImage, getItem(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        }

        return convertView;
    }

    /**
     * Add a list of items to the list of connections (users), skipping
     * null entries and users already in the list.
     *
     * @param items list of connections to add
     */
    public void addItems(Collection<User> items) {
        // A null or empty collection changes nothing.
        if(items != null && items.size() > 0) {
            for (User item : items) {
                addItem(item);
            }
        }
    }

    public void addItem(User item) {
        // Skips null users and users whose id is already in the list; each check scans the whole
        // list.
        if(item != null && !hasItem(item)) {
            mList.add(item);
        }
    }

    /**
     * Check to see if an user is in the list.
     *
     * @param item user to check with
     * @return boolean
     */
    public boolean hasItem(User item) {
        // Matching is by id only; item must not be null, since getId is called on it.
        boolean rtnVal = false;
        for (User user : mList) {
            if(item.getId() == user.getId()) {
                rtnVal = true;
                break;
            }
        }
        return rtnVal;
    }

    /**
     * View holder for the list adapter; each item has an
     * image, top text, and bottom text as a view holder for each list
     * entry.
     */
    private class ViewHolder {
        ImageView mImage;
        TextView mTopText;
        TextView mBottomText;
    }


}
