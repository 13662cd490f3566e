/*
 * Expandable-list adapter whose groups are CommunityList objects from App.data. In NORMAL state
 * the groups are the user's communities, then the recommended ones. In SEARCH state the only group
 * is the search list. setListState and setMyAndRecommendedList rebuild the groups in place but do
 * not notify the list view themselves. Headers show each group's name. Each child row shows a
 * community's circle icon, name and description, and a tap on it adds a
 * CommunityProfileDialogFragment for that community.
 */
package com.zenredor.util.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.CommunityList;
import com.zenredor.util.retrofit.models.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * Communities grouped under headers: the user's and the recommended ones, or the search results.
 * A tap opens the community's profile.
 */
public class CommunitiesExpandableListAdapter extends BaseExpandableListAdapter {

    public enum ListState {
        NORMAL,
        SEARCH
    }

    private final FragmentActivity activity;
    /**
     * Holds only non-empty lists, so group positions shift. For example, with no user communities,
     * the recommended list becomes group 0.
     */
    private final List<CommunityList> groups = new ArrayList<>();
    private ListState listState;

    public CommunitiesExpandableListAdapter(FragmentActivity activity, boolean searchMode) {
        this.activity = activity;
        // The groups are built here, so the counts are valid right after construction.
        setListState(searchMode ? ListState.SEARCH : ListState.NORMAL);
    }

    public void setListState(ListState listState) {
        this.listState = listState;
        setMyAndRecommendedList();
    }

    /**
     * Rebuilds the groups from App.data for the current state; empty groups are left out.
     */
    public void setMyAndRecommendedList() {
        // Cleared first, so a rebuild never keeps groups from the previous state.
        groups.clear();
        if (listState == ListState.SEARCH) {
            addGroup(App.data.getSearchEvents());
        } else {
            addGroup(App.data.getUserCommunities());
            addGroup(App.data.getRecommendedCommunities());
        }
    }

    private void addGroup(CommunityList list) {
        // The list must not be null. An empty list gets no header.
        if (!list.isEmpty()) {
            groups.add(list);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public CommunityList getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Container getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are community ids. hasStableIds returns false, so the list view does not rely
        // on them across changes.
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_header_text, parent, false);
        }
        TextView header = convertView.findViewById(R.id.item_header_text_tv);
        // The font is set on each bind, for new and recycled headers alike.
        FontContainer.setFont(App.latoBold, header);
        header.setText(getGroup(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_nlistview, parent, false);
        }
        final Container community = getChild(groupPosition, childPosition);
        ImageView image = convertView.findViewById(R.id.list_item_image_iv);
        TextView name = convertView.findViewById(R.id.list_item_top_tv);
        TextView description = convertView.findViewById(R.id.list_item_bottom_tv);
        // The font is applied to both text views on each bind.
        FontContainer.setFont(App.latoRegular, name, description);

        UIUtils.loadCommunityIcon(image, community);
        name.setText(community.getName());
        description.setText(community.getDescription());

        // A new listener is set on each bind, so a recycled row opens the community it shows now.
        convertView.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The community is passed under the "container" key.
            args.putSerializable("container", community);
            // The profile is added through the main activity's shared instance, tagged with
            // CommunityFilterDialogFragment.TAG.
            MainFragmentActivity.getInstance().addFragment(new CommunityProfileDialogFragment(), args, CommunityFilterDialogFragment.TAG, "Right", "Bottom");
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
