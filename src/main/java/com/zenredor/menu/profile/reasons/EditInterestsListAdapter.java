/*
 * Shows one of two shared word lists held on the application singleton, picked by the list type
 * given at construction: the interests list for INTERESTED_IN and the matches list for any other
 * type. The adapter keeps no copy of its own; getCount and getItem read the shared list on every
 * call, so whoever changes that list must call notifyDataSetChanged afterwards. Each row shows the
 * item's word and a delete icon. A click on the icon passes the row position to the
 * ItemDeleteClickListener, and that listener does the removal.
 */
package com.zenredor.menu.profile.reasons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.retrofit.models.Interests;

public class EditInterestsListAdapter extends BaseAdapterNew {

    private Context mContext;
    private EditReasonsListFragment.InterestListType mType;
    private ItemDeleteClickListener itemDeleteClickListener;

    public EditInterestsListAdapter(Context context, ItemDeleteClickListener itemDeleteClickListener, EditReasonsListFragment.InterestListType type) {
        super(context);
        this.mContext = context;
        this.itemDeleteClickListener = itemDeleteClickListener;
        this.mType = type;
    }

    @Override
    public int getCount() {
        // Any type other than INTERESTED_IN, null included, falls through to the matches list.
        if (mType == EditReasonsListFragment.InterestListType.INTERESTED_IN) {
            return App.getInstance().data.getInterests().size();
        } else {
            return App.getInstance().data.getMatches().size();
        }
    }

    @Override
    public Interests getItem(int position) {
        if (mType == EditReasonsListFragment.InterestListType.INTERESTED_IN) {
            return App.getInstance().data.getInterests().get(position);
        } else {
            return App.getInstance().data.getMatches().get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so every id shifts when an item is inserted at the head
        // or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row reuses the holder kept in its tag, so the view lookups and the font setup
        // run only when a row is first inflated.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_profile_reason, null);
            holder = new ViewHolder();
            holder.mReasonTitle = view.findViewById(R.id.reasons_title_tv);
            holder.mDelete = view.findViewById(R.id.reasons_delete_iv);

            FontContainer.setFont(App.latoRegular, holder.mReasonTitle);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The listener is set again on every bind because a recycled row must report its current
        // position, not the position it was inflated for.
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemDeleteClickListener.deletedClicked(position);
            }
        });

        // The title shows the word for a non-null item with a non-empty word, and is cleared otherwise.
        if (getItem(position) != null && !getItem(position).getWord().equalsIgnoreCase("")) {
            holder.mReasonTitle.setText(getItem(position).getWord());
        } else {
            holder.mReasonTitle.setText("");
        }

        return view;
    }

    /**
     * Caches the row's title and delete views so binding needs no findViewById.
     */
    private class ViewHolder {
        TextView mReasonTitle;
        ImageView mDelete;
    }

    /**
     * The owner implements this to remove the item at the reported position; the adapter never
     * changes the list itself.
     */
    public interface ItemDeleteClickListener {
        void deletedClicked(int position);
    }
}
