/*
 * Backs a list of GenericModel rows, each drawn as an image with a top and a bottom line of text.
 * The rows live in one ArrayList: setList replaces it wholesale, and addItems and addItem grow it
 * while skipping any element whose getmUserId() compares equal, with ==, to an entry already held.
 * getView inflates a row only when no recycled view is given and keeps its three child views in a
 * ViewHolder stored as the view's tag. On every bind it loads either a circular remote image or a
 * plain dark-circle drawable.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.model.GenericModel;

import java.util.ArrayList;
import java.util.Collection;

public class NListAdapter extends BaseAdapterNew {

    ArrayList<GenericModel> mList = new ArrayList<>();

    public NListAdapter(Context context) {
        super(context);
    }

    protected void setList() {
    }

    /**
     * Replaces the contents in place, so the list object stays the same one. The collection must
     * not be null, because ArrayList.addAll rejects null. No notifyDataSetChanged call is made
     * here.
     */
    public void setList(Collection<GenericModel> list) {
        mList.clear();
        mList.addAll(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public GenericModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_nlistview, null);
            holder = new ViewHolder();
            holder.mImage = convertView.findViewById(R.id.list_item_image_iv);
            holder.mTopText = convertView.findViewById(R.id.list_item_top_tv);
            holder.mBottomText = convertView.findViewById(R.id.list_item_bottom_tv);
            FontContainer.setFont(App.latoRegular, holder.mTopText, holder.mBottomText);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // A URL counts only when it has non-whitespace characters. A null URL, "" and "   " (which
        // trims to "") all take the placeholder branch.
        if (!TextUtils.isEmpty(getItem(position).getmImageUrl()) && !TextUtils.isEmpty(getItem(position).getmImageUrl().trim())){
            GlideUtils.loadImage(holder.mImage, getItem(position).getmImageUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        } else {
            GlideUtils.loadImage(holder.mImage, R.drawable.shape_dark_circle, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
        holder.mTopText.setText(getItem(position).getmTopTextView());
        holder.mBottomText.setText(getItem(position).getmBottomTextView());
        return convertView;
    }

    private class ViewHolder {
        ImageView mImage;
        TextView mTopText;
        TextView mBottomText;
    }

    /**
     * Null or empty input is ignored. Each element goes through addItem, so user-id duplicates are
     * dropped, including ones repeated inside the same collection, because each accepted element
     * is in mList before the next check.
     */
    public void addItems(Collection<GenericModel> list) {
        if (list != null && list.size() > 0)
            for (GenericModel element : list)
                addItem(element);
    }

    public void addItem(GenericModel element) {
        if (element != null && !hasItem(element))
            mList.add(element);
    }

    /**
     * A linear scan over mList. The element must be non-null, which addItem checks before calling
     * this.
     */
    public boolean hasItem(GenericModel element) {
        for (GenericModel listElement : mList)
            if (element.getmUserId() == listElement.getmUserId())
                return true;
        return false;
    }

}
