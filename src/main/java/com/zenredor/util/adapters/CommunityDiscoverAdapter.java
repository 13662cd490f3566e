/*
 * Shows discoverable communities (Container objects) as rows inside a
 * CommunityFilterDialogFragment, each with a name, an icon and a join-or-switch toggle. Tapping a
 * row opens that community's profile. Tapping the toggle either starts a join or, when the user
 * has already joined, makes that community the active one. Private and password communities go to
 * a code-entry screen; the others send a join request. A successful join and a switch write the
 * same shared state: App.data's container, the signed-in user's current container id, cleared
 * matches and offline cache, a list-clear broadcast and reload flags on the SwipeFragment
 * singleton. The leave flow asks for confirmation first and may choose another joined community as
 * active before it sends the leave request.
 */
package com.zenredor.util.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.Community.CommunityEnterCodeFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.CommunityList;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunityDiscoverAdapter extends BaseAdapterNew {
    /**
     * The constructor replaces this list with the caller's list, so the adapter and its caller
     * share one object; addCommunityToAdapter and removeCommunityFromAdapter change that list in
     * place.
     */
    ArrayList<Container> communityList = new ArrayList<>();
    /**
     * Kept so the leave flow can ask the dialog to hide its joined list once no joined community
     * is left to make active.
     */
    CommunityFilterDialogFragment parentDialog;
    CommunityFilterChangedListener changedListener;
    OnCommunityDiscoverListener onCommunityDiscoverListener;
    boolean isChangeEnabled = true;

    /**
     * The context comes from the dialog fragment, so build the adapter only while the fragment is
     * attached; Fragment.getContext() returns null otherwise.
     */
    public CommunityDiscoverAdapter(CommunityFilterDialogFragment ctx, ArrayList<Container> communityList, OnCommunityDiscoverListener onCommunityDiscoverListener)
    {
        super(ctx.getContext());
        this.parentDialog = ctx;
        this.communityList = communityList;
        this.onCommunityDiscoverListener = onCommunityDiscoverListener;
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
        // The row id is the community's own id, so ids stay stable across reorderings of the list.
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

        // Used only for binding; the click listeners call getItem(position) again when clicked, so
        // they read whatever the list holds at that moment.
        Container item = getItem(position);

        final ViewHolder mViewHolder;

        // View holder pattern: a row is inflated and its children looked up once, then cached in
        // the view tag. A recycled row can carry another item's state, so every property set below
        // must be set again on each bind.
        if (convertView == null) {
            mViewHolder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_discover_item_community, null, false);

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

        // The listener is set again on every bind so the captured position matches the item this
        // row shows now.
        mViewHolder.clickableLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Container item = getItem(position);

                Bundle args = new Bundle();
                args.putSerializable("container", item);
                CommunityProfileDialogFragment newFragment = new CommunityProfileDialogFragment();
                // The container is serialized under "container" for the profile fragment, and the
                // transaction is added under the filter dialog's TAG.
                MainFragmentActivity.getInstance().addFragment(newFragment, args, CommunityFilterDialogFragment.TAG, "Right", "Bottom");
            }
        });

        mViewHolder.nameTv.setTextColor(getContext().getResources().getColor(R.color.text_dark));
        //Define all font typefaces for widgets within this view
        FontContainer.setFont(App.latoRegular, mViewHolder.nameTv, mViewHolder.toggleTb);

        // A recycled row may still show the spinner from a pending action on another item, so the
        // bind restores the toggle.
        mViewHolder.togglePb.setVisibility(View.GONE);
        mViewHolder.toggleTb.setVisibility(View.VISIBLE);

        // Any checked-change listener is removed so that setChecked below cannot fire a listener
        // left over from an earlier bind; this adapter reacts to clicks only.
        mViewHolder.toggleTb.setOnCheckedChangeListener(null);

        //Display name
        mViewHolder.nameTv.setText(item.getName());

        //Toggle button
        mViewHolder.toggleTb.setBackgroundResource(R.drawable.selector_white_cornered_stroked_btn);
        // The on text shows for joined communities and the off text for those not joined yet,
        // because the checked state follows getHasJoined below.
        mViewHolder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesSwipeButton);
        mViewHolder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);

        // Checked means joined. For example, a community with hasJoined true shows the on label.
        mViewHolder.toggleTb.setChecked(item.getHasJoined());

        UIUtils.setBackgroundDrawableGlobalTint(mViewHolder.toggleTb);
        mViewHolder.toggleTb.setTextColor(UIUtils.getTextGlobalAndWhiteColorList());

        // Discover rows never show the indicator; the joined adapter is the one that uses it.
        mViewHolder.indicator.setVisibility(View.INVISIBLE);

        // A ToggleButton flips its own checked state before this listener runs. The
        // notifyDataSetChanged at the end rebinds the row, and the bind sets the state back from
        // getHasJoined.
        mViewHolder.toggleTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewHolder.toggleTb.setVisibility(View.GONE);
                mViewHolder.togglePb.setVisibility(View.VISIBLE);

                // A community the user has not joined goes through the join flow. A joined one
                // becomes the active community right away, with no request.
                if (!(getItem(position).getHasJoined())) {
                    joinCommunity(mViewHolder, getItem(position));
                } else {
                    // Order matters: the new container and the user's current id are set before
                    // matches and the offline cache are cleared, so nothing is reloaded for the
                    // old community. The broadcast then tells the swipe list to empty itself.
                    App.data.setContainer(getItem(position));

                    //Set this new community as active one
                    App.getInstance().getSignedInUser().setCurrentContainerId(getItem(position).getId());

                    App.data.getUserMatches().clear();
                    App.data.clearOfflineCache();
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

                    // Both flags must be set before setFragment so the swipe screen reloads for
                    // the new community.
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();

                    MoreFragment.getInstance().getData();
                    MoreFragment.getInstance().clearData();

                    // Pops the back stack to the SwipeFragment transaction and then to the
                    // MoreFragment one.
                    MainFragmentActivity.getInstance().popBackStackToTransactionName(SwipeFragment.TAG, true);
                    MainFragmentActivity.getInstance().popBackStackToTransactionName(MoreFragment.TAG, true);
                }
                notifyDataSetChanged();
            }
        });

        //Load picture into view
        UIUtils.loadCommunityIcon(mViewHolder.imageIv, item);

        return convertView;
    }

    /**
     * Returns silently on null. A case-insensitive type of "private" or "password" (for example
     * "Password") hands the join to CommunityEnterCodeFragment, passing the id as a string, the
     * type and the container. Any other type sends the join request directly.
     */
    private void joinCommunity(final ViewHolder mViewHolder, final Container community)
    {
        if(community == null){
            return;
        }

        if(community.getType().equalsIgnoreCase("private") || community.getType().equalsIgnoreCase("password")){
            //If community is protected by password or code
            Bundle args = new Bundle();
            args.putString("communityId", String.valueOf(community.getId()));
            args.putString("communityType", community.getType());
            args.putSerializable("BUNDLE_CONTAINER", community);
            CommunityEnterCodeFragment newFragment = new CommunityEnterCodeFragment();
            MainFragmentActivity.getInstance().addFragment(newFragment, args, "FromSwipeView", "Bottom", "Bottom");
        }
        else
        {
            //Join a public or free community
            RetrofitApi.getInstance().getApiInterface().putContainerJoin(community.getId()).enqueue(new Callback<BaseModel<Container>>() {
                // Retrofit delivers this callback on the Android main thread, so views can be
                // changed here.
                @Override
                public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {

                    //First hide the progress bar to show the toggle button again
                    if(mViewHolder != null){
                        mViewHolder.togglePb.setVisibility(View.GONE);
                        mViewHolder.toggleTb.setVisibility(View.VISIBLE);
                    }

                    // A non-2xx response shows the connection toast and logs the message; local
                    // join state stays unchanged.
                    if(!response.isSuccessful()){
                        Toast.makeText(mContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                        Log.e("", response.message());
                        return;
                    }

                    //Mark as joined and make it the active community
                    community.setHasJoined(true);

                    // The flag is set on the same object this adapter's list holds, so the rebind
                    // at the end shows the row as joined; the community is also added to the
                    // user's joined containers.
                    App.data.getUserJoinedContainers().add(community);

                    //Set this new community as active one
                    App.getInstance().getSignedInUser().setCurrentContainerId(community.getId());
                    // These are the same state changes as the toggle's switch branch, but this
                    // path does not pop the back stack.
                    App.data.setContainer(community);

                    App.data.getUserMatches().clear();
                    App.data.clearOfflineCache();
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();

                    MoreFragment.getInstance().getData();
                    MoreFragment.getInstance().clearData();

                    // Rebinds so the toggle now shows as checked, with the on label.
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                    // Called when no response arrives, for example on a network error; only the
                    // toast is shown.
                    Toast.makeText(mContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A null community returns before any dialog is shown.
     */
    private void leaveCommunity(Container community)
    {
        if(community == null)
            return;

        leaveConfirmation(community);
    }

    /**
     * A two-button confirmation with no title: the right button confirms the leave and the left
     * one (cancel) does nothing. Touching outside does not dismiss it.
     */
    private void leaveConfirmation(final Container community) {

        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setStrings(null, App.data.getTranslation().communitiesConfirmUnjoinTitle, App.data.getTranslation().utilCancel, App.data.getTranslation().communitiesConfirmUnjoinConfirmButton);
        OldAlertDialog dialog = new OldAlertDialog(getContext(), options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                //First check if it is the active community and then change it
                //If the leaving community is the active one, select another one
                int activeId = App.data.getSwipeActiveCommunity() != null ? App.data.getSwipeActiveCommunity().getId() : ((Integer) App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().get(0)).intValue();
                // The reassignment runs locally before the leave request is sent and does not wait
                // for its result.
                if (activeId == community.getId()) {

                    Container changeContainer;
                    CommunityList mCommunityList = App.data.getUserCommunities();
                    // All swipe flags are cleared first so that, after enableSwipeById, only the
                    // replacement is enabled.
                    mCommunityList.disableAllSwipables();
                    // The first other joined container becomes active. Without one no
                    // community is active and the parent dialog hides its joined list.
                    changeContainer = null;
                    // For example, joined ids [3, 7, 9] when leaving 7: id 3 is picked as the
                    // first non-matching entry, and it becomes the only swipe-enabled community.
                    for (Container joined : App.data.getUserJoinedContainers()) {
                        if (joined.getId() != community.getId()) {
                            changeContainer = joined;
                            break;
                        }
                    }
                    if (changeContainer != null) {
                        mCommunityList.enableSwipeById(changeContainer.getId(), true);
                        App.data.setSwipeActiveCommunity(changeContainer);
                    } else {
                        mCommunityList.disableAllSwipables();
                        App.data.setSwipeActiveCommunity(null);
                        parentDialog.hideEmptyJoinedList();
                    }

                    // Only the active-community case sets these flags, because leaving a community
                    // that is not active does not change the swipe stack.
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();
                }

                // On success the container is marked not joined, removed from the user's
                // communities, and the list is rebound.
                RetrofitApi.getInstance().getApiInterface().deleteContainerLeave(community.getId()).enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        if(!response.isSuccessful()){
                            Toast.makeText(mContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                            Log.e("", response.message());
                            return;
                        }

                        //Mark as left and drop it from the user's communities
                        community.setHasJoined(false);

                        App.data.getUserCommunities().remove(community);

                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                        Toast.makeText(mContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLeftClicked() {

            }
        });
        // The options must be applied before show() so the custom layout, fonts and strings take
        // effect.
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    /**
     * The title's "<number>" placeholder becomes the container's user count; for example, a count
     * of 12 puts "12" in its place. The right button opens the share chooser; the left one does
     * nothing.
     */
    private void showSupportToUnlockDialog(final Container container) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(App.data.getTranslation().communitiesSupportPopupTitle.replace("<number>", String.valueOf(container.getUserCount())), App.data.getTranslation().communitiesSupportPopupMessage,
                App.data.getTranslation().communitiesSupportPopupNoButton, App.data.getTranslation().communitiesSupportPopupSupportButton);
        OldAlertDialog dialog = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                showNativeSupportSharePickerDialog(container);
            }

            @Override
            public void onLeftClicked() {

            }
        });
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    private void showNativeSupportSharePickerDialog(Container community)
    {
        // The link is the translated share link with the id appended; for example, id 42 adds "42"
        // to the end of that string.
        String link = App.data.getTranslation().communitiesShareCommunityLink + community.getId();
        String socialText = App.data.getTranslation().communitiesShareSupportedCommunitySocialText;
        // The shared text is the social text with "<name>" replaced, then a newline, then the
        // link.
        String text = socialText.replace("<name>", community.getName()) + "\n" + link;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Wrapping the intent in createChooser makes the system show the app picker on every
        // share, not a saved default.
        mContext.startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));
    }

    /**
     * Caches a row's child views, stored in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout clickableLL;
        TextView nameTv;
        ImageView imageIv;
        ToggleButton toggleTb;
        ProgressBar togglePb;
        View indicator;
    }

    /**
     * Receivers are set and read through setCommunityFilterChanged and getCommunityFilterChanged.
     */
    public interface CommunityFilterChangedListener {
        void onCommunityFilterChanged();
    }

    /**
     * Gets the row position and container of a join press; the instance comes through the
     * constructor.
     */
    public interface OnCommunityDiscoverListener {
        void onJoinPressed(int position, Container community);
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
     * Matches by id, not by reference, so a different object for the same community is still
     * removed. The i-- after a removal checks the element that shifted into that slot. For
     * example, ids [5, 5, 8] minus 5: removing at index 0 gives [5, 8], i goes back to 0, and the
     * second 5 is removed, leaving [8].
     */
    public void removeCommunityFromAdapter(Container community)
    {
        for (int i=0; i<communityList.size(); i++) {
            if(communityList.get(i).getId() == community.getId()) {
                communityList.remove(i);
                i--;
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
