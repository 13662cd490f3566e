/*
 * Shows the communities the user has joined as rows in the filter dialog. The row whose id equals
 * App.data's current container is checked and drawn bold in the primary colour, and a dot marks
 * communities with unswiped users. Tapping a row opens its profile, wired back to the parent
 * dialog. Flipping a toggle makes that community the current one: it clears matches and the
 * offline cache, broadcasts a list clear, marks SwipeFragment and MoreFragment for reload, tells
 * the filter-changed listener only while changes are enabled, and pops the back stack.
 */
package com.zenredor.util.adapters;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.Community;
import com.zenredor.util.retrofit.models.Container;

import java.util.ArrayList;

public class CommunityJoinedAdapter extends BaseAdapterNew {
    /**
     * The constructor replaces this list with the caller's list, so the add and remove methods
     * change the caller's list too.
     */
    ArrayList<Container> communityList = new ArrayList<>();
    CommunityFilterDialogFragment parentDialog;
    CommunityFilterChangedListener changedListener;
    /**
     * Read at the toggle switch: when false, the filter-changed listener is skipped, but the
     * community switch still happens.
     */
    boolean isChangeEnabled = true;

    public CommunityJoinedAdapter(CommunityFilterDialogFragment ctx, ArrayList<Container> communityList)
    {
        super(ctx.getContext());
        this.parentDialog = ctx;
        this.communityList = communityList;
    }

    public void enableChanging(boolean enableChange)
    {
        this.isChangeEnabled = enableChange;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return communityList.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Container getItem(int position) {
        return communityList.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Compared against the current container's id while binding to decide which row is
        // current.
        return communityList.get(position).getId();
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Container item = getItem(position);

        final ViewHolder mViewHolder;

        // View holder pattern as in the discover adapter: inflate once, cache child lookups in the
        // tag, and reset every property on each bind.
        if (convertView == null) {
            mViewHolder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_joined_item_community, null, false);

            mViewHolder.clickableLL = convertView.findViewById(R.id.list_item_community_main_ll);
            mViewHolder.nameTv = convertView.findViewById(R.id.list_item_event_name_tv);
            mViewHolder.imageIv = convertView.findViewById(R.id.list_item_community_icon_iv);
            mViewHolder.toggleTb = convertView.findViewById(R.id.list_item_community_toggle_tb);
            mViewHolder.togglePb = convertView.findViewById(R.id.list_item_community_toggle_pb);
            mViewHolder.indicator = convertView.findViewById(R.id.list_item_community_indicator);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still show the spinner from an earlier switch, so the toggle is made
        // visible again.
        mViewHolder.togglePb.setVisibility(View.GONE);
        mViewHolder.toggleTb.setVisibility(View.VISIBLE);

        mViewHolder.clickableLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Container item = getItem(position);
                CommunityProfileDialogFragment newFragment = new CommunityProfileDialogFragment();
                // Unlike the discover adapter, the profile fragment gets a reference to the parent
                // dialog.
                newFragment.setParentDialog(parentDialog);

                Bundle args = new Bundle();
                args.putSerializable("container", item);

                MainFragmentActivity.getInstance().addFragment(newFragment, args, CommunityFilterDialogFragment.TAG, "Right", "Bottom");
            }
        });

        // Dark colour and regular font are set on every bind because a recycled row may have been
        // the current one, which is bold and in the primary colour.
        mViewHolder.nameTv.setTextColor(getContext().getResources().getColor(R.color.text_dark));
        //Define all font typefaces for widgets within this view
        FontContainer.setFont(App.latoRegular, mViewHolder.nameTv, mViewHolder.toggleTb);

        // Without this, setChecked below would fire the listener left from this row's previous
        // bind and switch to that earlier position's community.
        mViewHolder.toggleTb.setOnCheckedChangeListener(null);

        //Display name
        mViewHolder.nameTv.setText(item.getName());

        //Toggle button
        mViewHolder.toggleTb.setBackgroundResource(R.drawable.selector_primary_washed_cornered);
        // Checked means current, so the current row shows the swiping label and the others the
        // swipe label.
        mViewHolder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesSwipingButton);
        mViewHolder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesSwipeButton);

        mViewHolder.toggleTb.setTextColor(UIUtils.getTextGlobalAndWhiteColorList());

        boolean isCurrent = false;
        // No row is current while App.data has no container. For example, with current id 7 the
        // row whose id is 7 is checked, bold and in the primary colour.
        if(App.data.getContainer() != null && getItemId(position) == App.data.getContainer().getId()){
            isCurrent = true;
        }
        mViewHolder.toggleTb.setChecked(isCurrent);

        if(isCurrent){
            Log.i("CommunityJoinedAdapter", "isCurrent: " + isCurrent);
            mViewHolder.nameTv.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            FontContainer.setFont(App.latoBold, mViewHolder.nameTv);
        }

        // On API 21 and up, the current row gets the global tint and the others the
        // prevent-elevation shape; below 21 the background set earlier stays.
        if(Build.VERSION.SDK_INT >= 21)
        {
            if(isCurrent)
                UIUtils.setBackgroundDrawableGlobalTint(mViewHolder.toggleTb);
            else
                mViewHolder.toggleTb.setBackgroundResource(R.drawable.shape_primary_washed_cornered_prevent_elevation);
        }

        // INVISIBLE, not GONE, keeps the indicator's space so rows stay aligned.
        if(item.getUnswipedUserCount() > 0)
            mViewHolder.indicator.setVisibility(View.VISIBLE);
        else
            mViewHolder.indicator.setVisibility(View.INVISIBLE);

        final ViewHolder mViewHolderFinal = mViewHolder;
        //At the end defined because otherwise it gets fired at initial set up of every listview element
        mViewHolder.toggleTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // isChecked is not read, so unchecking the current row runs the same switch and
                // selects that community again.
                mViewHolderFinal.toggleTb.setVisibility(View.GONE);
                mViewHolderFinal.togglePb.setVisibility(View.VISIBLE);

                // Matches and the offline cache are cleared, and the swipe list told to empty,
                // while the new container is set, so no data from the old community survives.
                App.data.getUserMatches().clear();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

                App.data.setContainer(getItem(position));
                App.getInstance().getSignedInUser().setCurrentContainerId(getItem(position).getId());

                App.data.clearOfflineCache();

                if(changedListener != null && isChangeEnabled)
                    changedListener.onCommunityFilterChanged();

                // Unlike the discover adapter, this sets the flags without calling setFragment;
                // the swipe screen reloads when it next acts on them.
                SwipeFragment.getInstance().communityFilterChanged = true;
                SwipeFragment.getInstance().cardStackChanged = true;

                MoreFragment.getInstance().getData();
                MoreFragment.getInstance().clearData();

                MainFragmentActivity.getInstance().popBackStackToTransactionName(SwipeFragment.TAG, true);
                MainFragmentActivity.getInstance().popBackStackToTransactionName(MoreFragment.TAG, true);

                // Rebinds so only the new current row is checked, and the previous one loses its
                // bold font and primary colour.
                notifyDataSetChanged();
            }
        });

        //Load picture into view
        UIUtils.loadCommunityIcon(mViewHolder.imageIv, item);

        return convertView;
    }

    /**
     * Takes a Community rather than a Container; the title's "<number>" becomes
     * getUserCountToUnlock, and the right button opens the share chooser.
     */
    private void showSupportToUnlockDialog(final Community community) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(App.data.getTranslation().communitiesSupportPopupTitle.replace("<number>", String.valueOf(community.getUserCountToUnlock())), App.data.getTranslation().communitiesSupportPopupMessage,
                App.data.getTranslation().communitiesSupportPopupNoButton, App.data.getTranslation().communitiesSupportPopupSupportButton);
        OldAlertDialog dialog = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                showNativeSupportSharePickerDialog(community);
            }

            @Override
            public void onLeftClicked() {

            }
        });
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    /**
     * The text is the social text with "<name>" replaced, a newline, then the share link with the
     * id appended; for example, id 42 ends the link with "42".
     */
    private void showNativeSupportSharePickerDialog(Community community)
    {
        String link = App.data.getTranslation().communitiesShareCommunityLink + community.getId();
        String socialText = App.data.getTranslation().communitiesShareSupportedCommunitySocialText;
        String text = socialText.replace("<name>", community.getName()) + "\n" + link;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        mContext.startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));
    }

    static class ViewHolder
    {
        LinearLayout clickableLL;
        TextView nameTv;
        ImageView imageIv;
        ToggleButton toggleTb;
        ProgressBar togglePb;
        View indicator;
    }

    public interface CommunityFilterChangedListener {
        void onCommunityFilterChanged();
    }

    public void setCommunityFilterChanged(CommunityFilterChangedListener changedListener)
    {
        this.changedListener = changedListener;
    }

    public CommunityFilterChangedListener getCommunityFilterChanged()
    {
        return this.changedListener;
    }

    /**
     * Matches by id. remove(i--) removes at i and then steps back one index, so the element
     * shifted into that slot is checked next; for example, ids [5, 5, 8] minus 5 leaves [8].
     */
    public void removeCommunityFromAdapter(Container community)
    {
        for (int i=0; i<communityList.size(); i++) {
            if(communityList.get(i).getId() == community.getId()) {
                communityList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without checking for duplicates, then rebinds.
     */
    public void addCommunityToAdapter(Container community)
    {
        communityList.add(community);
        notifyDataSetChanged();
    }
}
