/*
 * Shows a bottom-anchored action sheet for one community, offering invite, leave, deactivate and
 * cancel. The white-label flag, the user's join state and the community's owner decide which rows
 * appear. Leave hands the community to a listener, which the opener must set through
 * setLeaveCommunityListener before the row can be tapped. Deactivate is a chain: a confirm dialog,
 * then an asynchronous delete request, then a success dialog. Pressing OK on that dialog reassigns
 * the swipe screen's active community if the deleted one was active, then closes this sheet, the
 * profile dialog and that dialog's own parent.
 */
package com.zenredor.menu.swipe.Community;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.CommunityList;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.MessageReturn;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunitySettingsDialogFragment extends Dialog
{
    private Context mContext;
    private Container mCommunity;
    /**
     * The profile dialog that opened this sheet; after a successful deactivation it is dismissed
     * together with its own parent dialog, if it has one.
     */
    private CommunityProfileDialogFragment mParentDialog;
    /**
     * Called directly by the leave row's click handler, so it must be set before that row is shown
     * to the user.
     */
    private LeaveCommunityListener leaveCommunityListener;

    View mDeactivate;
    TextView mDeactivateText;
    View mLeaveCommunity;
    TextView mLeaveText;
    View mInviteNetwork;
    TextView mInviteNetworkText;
    View mCancel;
    TextView mCancelText;

    /**
     * The layout is set before init() because init() binds views with findViewById, which needs
     * the inflated content.
     */
    public CommunitySettingsDialogFragment(CommunityProfileDialogFragment parentActity, Context context, Container community)
    {
        super(context, R.style.DialogPopupStyle);
        mContext = context;
        mCommunity = community;
        mParentDialog = parentActity;

        /* Set Content View */
        setContentView(R.layout.dialog_fragment_community_settings);

        /* Set Dialog Window Measurements */
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window attributes are read, changed and written back, so gravity takes effect on top
        // of the full-width, content-height size set just above.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);

        /* Initialise */
        init();
    }

    public void init()
    {
        mInviteNetwork = findViewById(R.id.invite_network);
        mCancel = findViewById(R.id.cancel);
        mDeactivate = findViewById(R.id.deactivate_community);
        mLeaveCommunity = findViewById(R.id.leave_community);

        mInviteNetworkText = findViewById(R.id.invite_network_text);
        mCancelText = findViewById(R.id.cancel_text);
        mDeactivateText = findViewById(R.id.deactivate_community_text);
        mLeaveText = findViewById(R.id.leave_community_text);

        // Runs after the views are bound because it may hide the deactivate row.
        applyRoles();

        /* Disable invite network button if white label app */
        if (Properties.getInstance().IS_APP_WHITE_LABEL)
        {
            mInviteNetwork.setVisibility(View.GONE);
        }
        else
        {
            mInviteNetwork.setVisibility(View.VISIBLE);
        }

        /* Disable leave community button if user not joined */
        if (mCommunity.getHasJoined())
        {
            mLeaveCommunity.setVisibility(View.VISIBLE);
        }
        else
        {
            mLeaveCommunity.setVisibility(View.GONE);
        }

        /* Set OnClick listeners */
        mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        mInviteNetwork.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes this sheet first, so only the share dialog is left on screen; the share
                // dialog is built on mContext, not on this dialog.
                dismiss();
                CommunityShareDialogFragment communityShareDialogFragment = new CommunityShareDialogFragment(mContext, mCommunity);
                // The <community_name> placeholder in the invite template is replaced with this
                // community's name; justCreated is false because the community already exists.
                communityShareDialogFragment.setMessage(App.data.getTranslation().communitiesInviteNetworkMessage.replace("<community_name>", mCommunity.getName()));
                communityShareDialogFragment.setJustCreated(false);
                communityShareDialogFragment.show();
            }
        });

        mLeaveCommunity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs before dismiss, so it still receives the community while this
                // sheet is open.
                leaveCommunityListener.clickedLeaveCommunity(mCommunity);
                dismiss();
            }
        });

        mDeactivate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The confirm dialog is created on mContext, so it can still appear after this
                // sheet has closed.
                dismiss();
                showConfirmDialog();
            }
        });

        /* Set with translation */
        mInviteNetworkText.setText(App.data.getTranslation().communitiesInviteNetwork);
        mCancelText.setText(App.data.getTranslation().communitiesAlertCancel);
        mDeactivateText.setText(App.data.getTranslation().communityDetailsDeactivateCommunity);
        mLeaveText.setText(App.data.getTranslation().communityDetailsActionSheetLeaveCommunity);
    }

    @Override
    public void dismiss()
    {
        // The owner activity may be null, and then only the base dismissal runs; otherwise the
        // soft keyboard is forced hidden, and MainFragmentActivity also hides it explicitly.
        if (getOwnerActivity() != null)
        {
            (getOwnerActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            /* Hide keyboard */
            if (getOwnerActivity() instanceof MainFragmentActivity)
                ((MainFragmentActivity) getOwnerActivity()).hideKeyboard();
        }
        super.dismiss();
    }

    /**
     * Hides deactivate when the community has no owner, or when a signed-in user is not the owner.
     * Example: owner id 7 with user id 9 is hidden, and user id 7 is shown. With an owner and no
     * signed-in user, the row stays visible.
     */
    private void applyRoles()
    {
        /* User is not the owner or community has no owner */
        if ((App.getInstance().hasUser() && mCommunity.getOwner() != null && mCommunity.getOwner().getId() != App.getInstance().getSignedInUser().getId())
                || mCommunity.getOwner() == null) mDeactivate.setVisibility(View.GONE);
    }

    /* Show confirm dialog */
    private void showConfirmDialog()
    {
        /* Create confirmation dialog */
        OldAlertDialogOptions alertDialogOptions = new OldAlertDialogOptions();
        // The dialog cannot be dismissed by tapping outside, so deactivation needs an explicit
        // button choice.
        alertDialogOptions.setCancelOnTouchOutside(false);
        alertDialogOptions.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        alertDialogOptions.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        alertDialogOptions.setStrings(null, App.data.getTranslation().communityDetailsDeactivateAlertTitle, App.data.getTranslation().utilCancel, App.data.getTranslation().utilYes);
        OldAlertDialog alertDialog = new OldAlertDialog(mContext, alertDialogOptions, new OldAlertDialog.AlertListener()
        {
            @Override
            public void onLeftClicked()
            {
            }

            // Sends the delete request for this community's id; enqueue runs it in the background
            // and calls back later.
            @Override
            public void onRightClicked()
            {
                /* Send REST Call */
                Call<BaseModel<MessageReturn>> call = RetrofitApi.getInstance().getApiInterface().deleteContainer(mCommunity.getId());
                call.enqueue(new Callback<BaseModel<MessageReturn>>()
                {
                    @Override
                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response)
                    {
                        // The success dialog appears only for a successful HTTP response;
                        // otherwise the response's HTTP message is logged.
                        if (!response.isSuccessful())
                            Log.e("", response.message());
                        else
                            showSuccessDialog();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t)
                    {

                    }
                });
            }
        });
        alertDialog.applyOldAlertDialogOptions();
        alertDialog.show();
    }

    private void showSuccessDialog()
    {
        /* Create confirmation dialog */
        OldAlertDialogOptions alertDialogOptions = new OldAlertDialogOptions();
        alertDialogOptions.setCancelOnTouchOutside(false);
        alertDialogOptions.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        alertDialogOptions.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        // The left label is empty and only the right (OK) handler does anything.
        alertDialogOptions.setStrings(null, App.data.getTranslation().communityDetailsDeactivateAlertConfirmation, "", App.data.getTranslation().utilOk);
        OldAlertDialog alertDialog = new OldAlertDialog(mContext, alertDialogOptions, new OldAlertDialog.AlertListener()
        {
            @Override
            public void onLeftClicked()
            {
            }

            // Resolves the community the swipe screen currently shows, in this order: an
            // explicitly set active community, then the current container if the user has no
            // communities, then the first swipe-enabled id. Example: with no active community and
            // communities [12, 30] where only 30 is swipe-enabled, the result is 30.
            @Override
            public void onRightClicked()
            {
                /* Check if community was active in swipe screen */
                // With no community listed yet (the event list was not opened), the swipe screen
                // shows the current event.
                int swipeActiveCommunity = App.data.getSwipeActiveCommunity() != null ? App.data.getSwipeActiveCommunity().getId() : App.data.getUserCommunities().isEmpty() ? App.data.getContainer().getId() : App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().get(0);
                // The swipe state is rebuilt only when the deleted community was the one being
                // shown.
                if (swipeActiveCommunity == mCommunity.getId())
                {
                    CommunityList userCommunities = App.data.getUserCommunities();
                    // Clears every swipe flag so none still points at the deleted community.
                    userCommunities.disableAllSwipables();
                    /* Change active community */
                    Container currentSwipelist = null;
                    // Takes the first joined container in list order whose id differs from the
                    // deleted one.
                    for (Container joined : App.data.getUserJoinedContainers())
                    {
                        if (joined.getId() != mCommunity.getId())
                        {
                            currentSwipelist = joined;
                            break;
                        }
                    }
                    if (currentSwipelist != null)
                    {
                        // The first other joined container becomes the active
                        // community, with swipe enabled for it alone.
                        userCommunities.enableSwipeById(currentSwipelist.getId(), true);
                        App.data.setSwipeActiveCommunity(currentSwipelist);

                    }
                    else
                    {
                        // No other joined container exists, so the swipe screen is left with no
                        // active community.
                        userCommunities.disableAllSwipables();
                        App.data.setSwipeActiveCommunity(null);
                    }
                    /* Apply new community to swipe screen */
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();
                }
                // Closes this sheet, then the profile dialog, then the profile dialog's parent if it
                // was opened from one (from the top bar it was not).
                dismiss();
                mParentDialog.dismiss();
                if (mParentDialog.getParentDialog() != null) mParentDialog.getParentDialog().dismiss();
            }
        });
        alertDialog.applyOldAlertDialogOptions();
        alertDialog.show();
    }

    /**
     * Implemented by the opener to carry out leaving; it receives the community shown in this
     * sheet.
     */
    public interface LeaveCommunityListener
    {
        void clickedLeaveCommunity(Container community);
    }

    // Setters

    public void setLeaveCommunityListener(LeaveCommunityListener leaveCommunityListener)
    {
        this.leaveCommunityListener = leaveCommunityListener;
    }
}
