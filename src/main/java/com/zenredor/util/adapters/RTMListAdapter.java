/*
 * Shows Rtm entries as label-and-sentence rows in a ListView-style adapter. addElements appends to
 * an internal list. getView inflates a row only when no recycled view is given and keeps its two
 * TextViews in a ViewHolder tag. The container string passed at construction fixes the row
 * alignment. Each bind sets both texts and hides them for positions whose estimated offset lies
 * below the parent's bottom edge.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.Rtm;

import java.util.ArrayList;

public class RTMListAdapter extends BaseAdapter {
    ArrayList<Rtm> rtmList = new ArrayList<>();
    private Context mContext;
    private String mContainer;

    public RTMListAdapter(Context context, String container) {
        mContext = context;
        mContainer = container;
    }

    @Override
    public int getCount() {
        // The row count follows the list, and the null guard yields 0 rows.
        return rtmList == null ? 0 : rtmList.size();
    }

    @Override
    public Rtm getItem(int position) {
        return rtmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends without checking for repeats and without calling notifyDataSetChanged. Null or empty
     * input leaves the list unchanged.
     */
    public void addElements(ArrayList<Rtm> elements) {
        if (elements != null && elements.size() > 0) {
            rtmList.addAll(elements);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_rtm_item, parent, false);
            holder.mLabel = convertView.findViewById(R.id.rtm_label_tv);
            holder.mSentence = convertView.findViewById(R.id.rtm_sentence_tv);

            // Left gravity is applied only at inflation. mContainer is fixed for the adapter's
            // life, so recycled rows keep the same alignment. Any other value, including null,
            // keeps the layout's own gravity.
            if (mContainer != null && mContainer.equals("FullProfile")) {
                holder.mLabel.setGravity(Gravity.LEFT);
                holder.mSentence.setGravity(Gravity.LEFT);
            }

            // Fonts are applied once per inflated row, not on every bind.
            FontContainer.setFont(App.latoBold, holder.mLabel);
            FontContainer.setFont(App.latoRegular, holder.mSentence);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Texts are hidden when index × 170 passes the parent's bottom edge. With a bottom of
        // 1600, index 10 (1700) is hidden and index 9 (1530) is not. This runs on every bind,
        // so a recycled view gets the visibility for its new position.
        if (position * 170 > parent.getBottom()) {
            holder.mLabel.setVisibility(View.GONE);
            holder.mSentence.setVisibility(View.GONE);
        } else {
            holder.mLabel.setVisibility(View.VISIBLE);
            holder.mSentence.setVisibility(View.VISIBLE);
        }

        Rtm info = getItem(position);

        holder.mLabel.setText(info.getLabel());
        holder.mSentence.setText(info.getValue());

        return convertView;
    }

    static class ViewHolder {
        TextView mLabel;
        TextView mSentence;
    }
}
