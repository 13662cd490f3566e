/*
 * Shows the full profile of another user, chosen by the USER_ID argument and optionally pre-filled
 * from a BUNDLE_USER argument, and lets the current user answer, message or arrange a meeting with
 * that person. initResources binds the views, wires the buttons and starts two requests: meeting
 * availability decides whether the request-meeting button shows, and the connection status picks
 * one bottom button group through applyBottomButtons. setFragment starts getUser, and onResume
 * starts getMeeting. Every data arrival (user, connection status, meeting list) ends in
 * updateViews, which stores the user in the shared user field and redraws every section, including
 * the meeting card built from meetingToDisplay. Accepting or declining posts the answer,
 * broadcasts a list-removal intent, pops this fragment and tells the answer listener after a short
 * delay.
 */
package com.zenredor.menu.profile.detailed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.ScrollDisabledListView;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.RTMListAdapter;
import com.zenredor.util.controllers.ProfileViewController;
import com.zenredor.util.model.Community;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.MeetingAvailable;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostMeetingAccept;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the swipe match dialog it opens from onAccept, and as the
 * DeleteMatchInterface handed to ProfileViewController when the remove-handshake button is set up
 * in updateViews.
 */
public class DetailedProfileFragment extends BaseFragmentNew implements SwipeMatchDialogFragment.MatchDialogListener, ProfileViewController.DeleteMatchInterface {

    private static final String TAG = "DetailedProfileFragment";
    private ScrollView scrollView;
    private TextView nameTv;
    private TextView skillsNumberTv;
    private TextView skillsHeaderTv;
    private TextView locationTv;
    private Button connectOnLinkedInBtn;
    private Button acceptBtn;
    private Button declineBtn;
    private Button mAlreadySwipedButton;
    private Button mMeetingPositiveButton;
    private Button mMeetingNegativeButton;
    /**
     * Profile id read from the USER_ID argument; every request in this class uses it, so it stays
     * 0 when the argument is missing.
     */
    private long userId;
    private ProgressBar connectPb;
    private LinearLayout connectOnLinkedParentFl;
    private FrameLayout swipeButtonsFl;
    private FrameLayout mAlreadySwipedButtonFl;
    private boolean showSwipeButtons = false;
    private boolean mShowAlreadySwipedButton = false;
    private FrameLayout profileView;
    private FrameLayout loadingFl;
    private ImageView profileImgIv;
    private TextView connectionsNumberTv;
    private TextView jobsHeaderTv;
    private TextView connectionsHeaderTv;
    private Button mRequestMeetingButton;
    private TextView mHeadlineTitleTv;
    private TextView mHeadlineDescriptionTv;
    private TextView mGripTitleTv;
    private TextView mSummaryTitleTv;
    private TextView mSummaryDescriptionTv;
    private TextView mIndustryTitleTv;
    private TextView mIndustryValueTv;
    private LinearLayout mProfileIndustryLl;
    private TextView mProfileCategoryTitleTv;
    private TextView mProfileCategoryValueTv;
    private LinearLayout mProfileCategoryLl;
    private ImageView closeBtn;
    private TextView mReasonToMeetTv;
    private ScrollDisabledListView mRTMLv;
    private RTMListAdapter rtmListAdapter;
    private TextView mRTMCountTv;
    private LinearLayout mRtmLl;
    private Toolbar toolbar;
    private ProgressBar mGripProgressBar;
    private FrameLayout mGripFl;
    private LinearLayout mGripLl;
    private TextView mMeetingHeaderTv;
    private TextView mMeetingDateTv;
    private TextView mMeetingTimeTv;
    private TextView mMeetingLocationTv;
    private TextView mMeetingCommentTv;
    private FrameLayout mMeetingFl;

    TextView strengthTv;
    ProgressBar strengthPb;
    TextView strengthExplainTv;
    private View mBelowDivier;
    /**
     * Replaced on every updateViews call, even with null, so the click listeners read whichever
     * user was rendered last rather than a copy taken when they were set.
     */
    private User user;
    /**
     * Connection status from the server; null until the connection request answers, and it is
     * passed to ProfileViewController on each render whether set or not.
     */
    private Connection.STATUS mBottomButtonsType;
    private Community community;
    /**
     * Told by onDetach, so it fires on any detach of this fragment and not only from the close
     * button.
     */
    private DetailedProfileInterface mDetailedProfileInterface;
    private MeetingAvailable availability;
    /**
     * Receives true after an accept and false after a decline, 200 ms after dismiss runs.
     */
    private DetailedProfileAnswerListener mDetailedProfileAnswerListener;
    /**
     * Starts true and is only ever set to true here; while true, initResources hides the toolbar
     * unless the BUNDLE_SHOW_TOOLBAR argument turns it back on.
     */
    private boolean shouldShowToolbar = true;
    private FrameLayout mSendMessageFl;
    private Button mSendMessageBtn;
    /**
     * First meeting returned by getMeeting, or null when there is none; updateViews shows the
     * meeting card only when this is set, and the meeting buttons read it when clicked, not when
     * their listeners are made.
     */
    private Meeting meetingToDisplay;

    /**
     * Callback for hosts that need to know when this profile has gone away.
     */
    public interface DetailedProfileInterface {
        void onDetailedProfileFragmentDismissed();
    }

    /**
     * Callback for hosts that act on the swipe answer given from this screen.
     */
    public interface DetailedProfileAnswerListener {
        void onAnswer(boolean didAnswerPositiveToUser);
    }


    @Override
    protected void bindView(View v) {
    }


    /**
     * Binds and labels all views and starts the availability and connection requests; the last
     * step renders whatever user came in the arguments. getArguments() must be non-null, because
     * it is read without a check.
     */
    @Override
    public void initResources(View v) {
        setHasOptionsMenu(false);
        toolbar = v.findViewById(R.id.toolbar);
        // The translated title gets two leading spaces of padding.
        toolbar.setTitle("  " + App.data.getTranslation().profileTitle);
        // The title view is taken as the toolbar's child at index 1; getChildAt returns null when
        // there is no such child, and the font is then left alone.
        TextView titleTextView = (TextView) toolbar.getChildAt(1);
        if (titleTextView != null) {
            FontContainer.setFont(App.latoBold, titleTextView);
        }
        closeBtn = toolbar.findViewById(R.id.toolbar_close_ibtn);
        loadingFl = v.findViewById(R.id.loading_animation_fl);
        // The loading overlay shows only when no user was passed in; updateViews hides it once a
        // non-null user is rendered.
        if (getArguments().getSerializable("BUNDLE_USER") == null) {
            loadingFl.setVisibility(View.VISIBLE);
        }

        swipeButtonsFl = v.findViewById(R.id.swipe_buttons_fl);
        mAlreadySwipedButtonFl = v.findViewById(R.id.already_swiped_fl);
        mSendMessageFl = v.findViewById(R.id.send_message_fl);
        acceptBtn = v.findViewById(R.id.swipe_accept_ibtn);
        declineBtn = v.findViewById(R.id.swipe_decline_ibtn);
        mSendMessageBtn = v.findViewById(R.id.send_message_button);
        mAlreadySwipedButton = v.findViewById(R.id.already_swiped_button);
        mRequestMeetingButton = v.findViewById(R.id.layout_card_request_meeting_btn);
        scrollView = v.findViewById(R.id.layout_card_sv);
        // All three bottom button groups start hidden; applyBottomButtons reveals one of them once
        // the connection status arrives.
        swipeButtonsFl.setVisibility(View.GONE);
        mAlreadySwipedButtonFl.setVisibility(View.GONE);
        mSendMessageFl.setVisibility(View.GONE);

        mMeetingFl = v.findViewById(R.id.profile_meeting_layout_fl);
        mMeetingHeaderTv = v.findViewById(R.id.profile_meeting_header_tv);
        mMeetingDateTv = v.findViewById(R.id.profile_meeting_date_tv);
        mMeetingTimeTv = v.findViewById(R.id.profile_meeting_time_tv);
        mMeetingLocationTv = v.findViewById(R.id.profile_meeting_location_tv);
        mMeetingCommentTv = v.findViewById(R.id.profile_meeting_comment_tv);
        mMeetingPositiveButton = v.findViewById(R.id.profile_meeting_right_btn);
        mMeetingNegativeButton = v.findViewById(R.id.profile_meeting_left_btn);

        // Accept and decline both bail out early when community or user is missing; see onAccept
        // and onDecline.
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
            }
        });
        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDecline();
            }
        });
        // Close removes this screen from the activity's back stack.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainFragmentActivity().popBackStack();
            }
        });

        // get the user's id
        if (getArguments().containsKey("USER_ID")) {
            // Read before the requests below, since they send this id.
            this.userId = getArguments().getLong("USER_ID");
        }

        // Tints the scroll view and the accept button with the global color from Properties, so
        // the accept button's text and background follow it.
        UIUtils.setListGlobalTint(scrollView);
        UIUtils.setBackgroundDrawableGlobalTint(acceptBtn);
        acceptBtn.setTextColor(Properties.getInstance().getGlobalColor());

        // Meeting availability for this user: the request button is shown only when the server
        // reports a meeting as available. Unsuccessful responses are logged and leave the button
        // as it was; network failures are ignored. getMeeting may hide the button again later when
        // a meeting already exists.
        RetrofitApi.getInstance().getApiInterface().getMeetingAvailability(userId, null).enqueue(new Callback<BaseModel<MeetingAvailable>>() {
            @Override
            public void onResponse(Call<BaseModel<MeetingAvailable>> call, Response<BaseModel<MeetingAvailable>> response) {
                if (!response.isSuccessful()) {
                    Log.e("", response.message());
                    return;
                }

                if (response.body().data.getMeetingAvailable()) {
                    mRequestMeetingButton.setVisibility(View.VISIBLE);
                } else {
                    mRequestMeetingButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<BaseModel<MeetingAvailable>> call, Throwable t) {

            }
        });

        // BUNDLE_COMMUNITY is read as a serialized Community here; without it community stays null
        // and the swipe buttons do nothing but hide.
        if (getArguments().containsKey("BUNDLE_COMMUNITY")) {
            community = (Community) getArguments().getSerializable("BUNDLE_COMMUNITY");
        }
        // The user may be absent here; getUser fills it in later through updateViews.
        if (getArguments().containsKey("BUNDLE_USER")) {
            user = (User) getArguments().getSerializable("BUNDLE_USER");
        }

        // Connection status for this profile; on success it stores the status, shows the matching
        // bottom buttons and re-renders the current user so the remove-handshake control sees the
        // new status.
        RetrofitApi.getInstance().getApiInterface().getConnectionToUser(userId).enqueue(new Callback<BaseModel<Connection>>() {
            @Override
            public void onResponse(Call<BaseModel<Connection>> call, Response<BaseModel<Connection>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                mBottomButtonsType = response.body().data.getStatus();
                applyBottomButtons();
                // Passes the field itself, so this only redraws and does not change which user is
                // stored.
                updateViews(user);
            }

            @Override
            public void onFailure(Call<BaseModel<Connection>> call, Throwable t) {

            }
        });


        profileImgIv = v.findViewById(R.id.include_profile_view_profile_img_iv);
        mBelowDivier = v.findViewById(R.id.below_buttons_divider_v);
        nameTv = v.findViewById(R.id.include_profile_view_fullname_tv);
        locationTv = v.findViewById(R.id.include_profile_view_location_tv);
        mGripProgressBar = v.findViewById(R.id.full_profile_progressbar);
        mGripFl = v.findViewById(R.id.full_profile_progressbar_fl);
        mGripLl = v.findViewById(R.id.profile_grip_layout_ll);

        connectOnLinkedParentFl = v.findViewById(R.id.layout_card_linkedin_fl);
        connectOnLinkedInBtn = v.findViewById(R.id.layout_card_connect_btn);
        connectOnLinkedInBtn.setText(App.data.getTranslation().conversationConnectOnLinkedIn);
        connectOnLinkedInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Requesting a meeting first asks MeetingUtil whether the meeting limit for this user is
        // reached; only when it is not does it open CreateMeetingFragment in non-reschedule mode.
        // When that screen is dismissed, getMeeting reloads the meeting card.
        mRequestMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs user to be loaded by the time of the click, since its id is read without a
                // null check.
                MeetingUtil.getInstance().checkMeetingLimit(getActivity(), user.getId().intValue(), null, new MeetingUtil.OnMeetingLimit() {
                    @Override
                    public void onMeetingLimitHit() {
                    }

                    @Override
                    public void onMeetingLimitNotHit() {
                        CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        bundle.putBoolean("reschedule", false);
                        createMeetingFragment.setArguments(bundle);
                        createMeetingFragment.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
                            @Override
                            public void didDismissMeetingCreation() {
                                getMeeting();
                            }
                        });
                        getMainFragmentActivity().addFragment(createMeetingFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                    }
                });
            }
        });
        // Opens the chat for this user through the MainFragmentActivity singleton, with the id
        // narrowed to int.
        mSendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragmentActivity.getInstance().showChatDialog(user.getId().intValue(), false);
            }
        });

        profileView = v.findViewById(R.id.layout_card_swipecard_fl);

        // Camera distance is in pixels, so it is scaled by screen density to keep the same 3D
        // perspective when the card view is rotated on any screen.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        profileView.setCameraDistance(App.CARD_CAMERA_DISTANCE * scale);

        LinearLayout wefLl = v.findViewById(R.id.layout_card_wef_ll);
        TextView wefTitleTv = v.findViewById(R.id.layout_card_wef_title_tv);
        TextView wefNationalityLblTv = v.findViewById(R.id.layout_card_wef_nationality_lbl_tv);
        TextView wefNationalityTv = v.findViewById(R.id.layout_card_wef_nationality_tv);
        TextView wefCouncilLblTv = v.findViewById(R.id.layout_card_wef_council_lbl_tv);
        TextView wefCouncilTv = v.findViewById(R.id.layout_card_wef_council_tv);
        TextView wefIndustryLblTv = v.findViewById(R.id.layout_card_wef_industry_lbl_tv);
        TextView wefIndustryTv = v.findViewById(R.id.layout_card_wef_industry_tv);

        // The block of extra labelled fields is always hidden on this screen; its views still get
        // fonts below.
        wefLl.setVisibility(View.GONE);

        mHeadlineTitleTv = v.findViewById(R.id.profile_headline_title_tv);
        mHeadlineDescriptionTv = v.findViewById(R.id.profile_headline_description_tv);
        mGripTitleTv = v.findViewById(R.id.profile_grip_title_tv);
        mSummaryTitleTv = v.findViewById(R.id.profile_summary_title_tv);
        mSummaryDescriptionTv = v.findViewById(R.id.profile_summary_description_tv);


        connectionsHeaderTv = v.findViewById(R.id.layout_card_connections_label_tv);
        connectionsHeaderTv.setText(App.data.getTranslation().profileSectionHeaderCommonHandshakes);
        connectionsNumberTv = v.findViewById(R.id.layout_card_connections_number_tv);

        skillsHeaderTv = v.findViewById(R.id.layout_card_skills_label_tv);
        skillsHeaderTv.setText(App.data.getTranslation().profileSectionHeaderCommonCommunities);
        skillsNumberTv = v.findViewById(R.id.layout_card_skills_number_tv);

        mIndustryTitleTv = v.findViewById(R.id.profile_industry_title_tv);
        mIndustryValueTv = v.findViewById(R.id.profile_industry_value_tv);
        mProfileIndustryLl = v.findViewById(R.id.profile_industry_layout_ll);

        mProfileCategoryTitleTv = v.findViewById(R.id.profile_category_title_tv);
        mProfileCategoryValueTv = v.findViewById(R.id.profile_category_value_tv);
        mProfileCategoryLl = v.findViewById(R.id.profile_category_layout_ll);

        mReasonToMeetTv = v.findViewById(R.id.profile_rtm_title_tv);
        mRTMCountTv = v.findViewById(R.id.profile_rtm_count_tv);
        mRtmLl = v.findViewById(R.id.profile_rtm_layout_ll);

        jobsHeaderTv = v.findViewById(R.id.layout_card_job_titles_header_tv);

        // The reasons-to-meet adapter is created empty and filled only if the user already came
        // with reasons.
        mRTMLv = v.findViewById(R.id.profile_rtm_list_lv);
        rtmListAdapter = new RTMListAdapter(getContext(), "FullProfile");
        mRTMLv.setAdapter(rtmListAdapter);

        // Blanks name, location and job header before the translated labels are set, so no layout
        // text shows until updateViews fills them.
        clearTexts();
        setTranslations();
        FontContainer.setFont(App.latoRegular, wefTitleTv, wefNationalityTv, wefCouncilTv, wefIndustryTv, strengthExplainTv,
                locationTv, skillsNumberTv, mHeadlineDescriptionTv, mSummaryDescriptionTv, mIndustryValueTv, mMeetingDateTv,
                mMeetingTimeTv, mMeetingLocationTv, mProfileCategoryValueTv);
        FontContainer.setFont(App.latoBold, wefNationalityLblTv, wefCouncilLblTv, wefIndustryLblTv, strengthTv, connectionsNumberTv,
                nameTv, skillsHeaderTv, jobsHeaderTv, connectOnLinkedInBtn,
                mHeadlineTitleTv, mGripTitleTv, mSummaryTitleTv,
                acceptBtn, declineBtn,
                mSendMessageBtn, mAlreadySwipedButton, mIndustryTitleTv,
                mReasonToMeetTv, mRTMCountTv, mMeetingHeaderTv,
                mMeetingNegativeButton, mMeetingPositiveButton, mRequestMeetingButton, mProfileCategoryTitleTv);


        // The reasons-to-meet section shows only when the user has at least one reason; a null
        // user or list hides it.
        if (user != null && user.getRtms() != null && user.getRtms().size() > 0) {
            rtmListAdapter.addElements(user.getRtms());
            mRTMLv.setVisibility(View.VISIBLE);
            mRtmLl.setVisibility(View.VISIBLE);

            // size the list view by the reasons to meet count and screen density
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRTMLv.getLayoutParams();

            // Row height in pixels: 95 by default, 175 at density 3.5, 200 at 3.0 and 110 at 2.0;
            // the list gets an explicit height of rows times row height so every row fits without
            // scrolling inside the scroll view.
            int height = 95;
            float density = getContext().getResources().getDisplayMetrics().density;
            if (density == 3.5) {
                height = 175;
            } else if (density == 3.0f) {
                height = 200;
            } else if (density == 2.0f) {
                height = 110;
            }

            // With more than four reasons each row is 5 pixels shorter: at density 3.0, six
            // reasons give 6 × 195 = 1170 px, while three reasons give 3 × 200 = 600 px.
            if (user.getRtms().size() > 4) {
                height -= 5;
                layoutParams.height = user.getRtms().size() * height;
            } else {
                layoutParams.height = user.getRtms().size() * height;
            }

            mRTMLv.setLayoutParams(layoutParams);

            // The count label shows the number of reasons, for example "3".
            mRTMCountTv.setText(String.valueOf(user.getRtms().size()));

            rtmListAdapter.notifyDataSetChanged();
        } else {
            mRTMLv.setVisibility(View.GONE);
            mRtmLl.setVisibility(View.GONE);
        }

        // The grip bar shows only when the score is above zero; the score is read as a fraction of
        // one.
        if (user != null && user.getRtmScore() > 0) {
            mGripLl.setVisibility(View.VISIBLE);
            final float gripPercentage = Float.parseFloat(user.getRtmScore().toString());
            // Fraction to whole percent, truncated: a score of 0.736 gives 73.
            final int gripStrength = (int) (100.0f * gripPercentage);
            mGripProgressBar.setProgress(gripStrength);

            // The percentage label is placed again on every layout change, because its position
            // depends on the bar's final width.
            mGripProgressBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    TextView progressText = mGripFl.findViewById(R.id.full_profile_progress_tv);
                    progressText.setTextColor(getActivity().getResources().getColor(R.color.white));
                    FontContainer.setFont(App.latoBold, progressText);
                    progressText.setTextSize(13.0f);
                    progressText.setText(String.valueOf(gripStrength) + "%");

                    // Position the percentage text at the end of the progress
                    progressText.setX((right - left - progressText.getWidth()) * gripPercentage + left - 84.0f);
                    // Worked case: bar from x 0 to 1000, label 100 wide, score 0.5 gives x = (1000
                    // − 0 − 100) × 0.5 + 0 − 84 = 366, and y is the bar's top plus 9.
                    progressText.setY(top + 9);
                }
            });
        } else {
            mGripLl.setVisibility(View.GONE);
        }

        // The toolbar ends up visible only when BUNDLE_SHOW_TOOLBAR is true, because that check
        // runs last.
        if (shouldShowToolbar) {
            toolbar.setVisibility(View.GONE);
        }
        if (getArguments().getBoolean("BUNDLE_SHOW_TOOLBAR")) {
            toolbar.setVisibility(View.VISIBLE);
        }
        // First render from the argument user; with none it stores null and returns, and the
        // loading overlay stays up until getUser answers.
        updateViews(user);
    }

    /**
     * Can be called before the view exists; the flag is then applied when initResources runs, and
     * toolbar is null-checked here.
     */
    public void removeToolbar() {
        shouldShowToolbar = true;
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the meeting card each time the fragment resumes, but only while it is marked visible
     * to the user.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Pages that are resumed but not visible skip the meeting request; setUserVisibleHint
        // makes up for it when they become visible.
        if (!getUserVisibleHint()) {
            return;
        }

        getMeeting();
    }

    /**
     * When a page becomes visible while already resumed, onResume is run again so the meeting card
     * reloads.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Declining sends "no" for this user in the current community and closes the screen with a
     * false answer; without a community or user it only hides the swipe buttons and sends nothing.
     */
    private void onDecline() {
        if (community == null || user == null) {
            swipeButtonsFl.setVisibility(View.GONE);
            return;
        }

        // The BUNDLE_ARTIFICIAL_MATCH flag is false when the argument is missing.
        boolean isArtificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");

        // Local broadcast with this action string, sent before the answer request.
        Intent intent = new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        if (isArtificial) {
            postAnswer(user.getId().intValue(), community.getId(), 0, isArtificial);
        } else {
            postAnswer(user.getId().intValue(), community.getId(), 0);
        }
        // Dismisses right away without waiting for the answer request; postAnswer only restores
        // the buttons on error if the view still exists.
        dismiss(false);
    }

    /**
     * Accepting closes the screen with a true answer. If the other user already said yes
     * (didAnswerYes is 1), the match dialog opens and this class sends no answer request;
     * otherwise "yes" is posted.
     */
    private void onAccept() {
        if (community == null || user == null) {
            swipeButtonsFl.setVisibility(View.GONE);
            return;
        }

        // Only the value 1 counts as a prior yes; any other value posts the answer instead of
        // opening the dialog.
        boolean matched = user.getDidAnswerYes() == 1;
        boolean isArtificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");

        Intent intent = new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        if (matched) {
            showMatchDialog(user, community.getId(), isArtificial);
        } else {
            if (isArtificial) {
                postAnswer(user.getId().intValue(), community.getId(), 1, isArtificial);
            } else {
                postAnswer(user.getId().intValue(), community.getId(), 1);
            }
        }

        // Runs in both branches, so in the match case this fragment is popped while the dialog it
        // just opened stays shown on the activity.
        dismiss(true);
    }

    /**
     * Shows the match dialog on the activity's fragment manager with this fragment as its
     * listener.
     */
    private void showMatchDialog(User user, long communityId, boolean isArtificial) {
        SwipeMatchDialogFragment matchDialogFragment = new SwipeMatchDialogFragment();
        matchDialogFragment.setMatchDialogListener(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_USER", user);
        // Under this key the dialog gets the community id as a long, not the serialized Community
        // this fragment reads under the same key.
        bundle.putLong("BUNDLE_COMMUNITY", communityId);
        bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", isArtificial);
        matchDialogFragment.setArguments(bundle);
        matchDialogFragment.show(getActivity().getSupportFragmentManager(), SwipeMatchDialogFragment.class.getName());
    }

    /**
     * Pops this fragment and then reports the answer.
     */
    private void dismiss(final boolean accept) {
        // only remove fragment if it is resumed
        if (isResumedOnly()) {
            getMainFragmentActivity().popBackStack();
        }
        // notify the listener after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms later on the thread that called dismiss, and reports the answer even
                // when the fragment was not popped.
                if (mDetailedProfileAnswerListener != null) {
                    mDetailedProfileAnswerListener.onAnswer(accept);
                }
            }
        }, 200);
    }

    /**
     * Same request with the artificial flag set to false.
     */
    private void postAnswer(long userId, long communityId, int answer) {
        postAnswer(userId, communityId, answer, false);
    }

    /**
     * Sends the swipe answer for one user in one community. 1 becomes "yes" and any other number
     * "no", so decline's 0 sends "no".
     */
    private void postAnswer(long userId, long communityId, int answer, boolean isArtificial) {
        // Hidden at once so the buttons can't be pressed again while the request is in flight.
        swipeButtonsFl.setVisibility(View.GONE);

        String answerString = answer == 1 ? "yes" : "no";

        RetrofitApi.getInstance().getApiInterface().postAnswer(communityId, answerString, userId).enqueue(new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                // On an error status or a network failure the buttons come back with a translated
                // toast, but only when the fragment still has a view.
                if (!response.isSuccessful()) {
                    //action failed
                    if (getView() != null) {
                        swipeButtonsFl.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                    }
                    Log.e(TAG, response.message());
                }
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                if (getView() != null) {
                    swipeButtonsFl.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Inflates the empty menu resource and then clears it, so this screen adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both halves run one after the other on the same call, so the button ends up enabled again
     * with its translated label.
     */
    private void sendLinkedInInvite() {
        if (connectPb != null)
            connectPb.setVisibility(View.VISIBLE);
        connectOnLinkedInBtn.setEnabled(false);
        connectOnLinkedInBtn.setText("");

        if (connectPb != null)
            connectPb.setVisibility(View.GONE);
        connectOnLinkedInBtn.setEnabled(true);
        connectOnLinkedInBtn.setText(App.data.getTranslation().conversationConnectOnLinkedIn);
    }


    /**
     * Only the fields that updateViews fills with user text are cleared.
     */
    private void clearTexts() {
        nameTv.setText("");
        locationTv.setText("");
        jobsHeaderTv.setText("");
    }

    @Override
    public int getLayoutResource() {
        return R.layout.detailed_layout_card;
    }

    /**
     * Entry point for loading the profile: requests the user from the server.
     */
    @Override
    public void setFragment() {
        getUser();
    }

    /**
     * Stores the user and redraws every section from it, hiding any section whose data is null or
     * empty. It is called again after each response, so every call rewires the meeting buttons and
     * reloads the picture. A null user is stored and nothing else happens.
     */
    private void updateViews(User user) {

        // Assigned before the null check, so calling with null clears the stored user.
        this.user = user;

        if (user == null) {
            return;
        }

        GlideUtils.loadImage(profileImgIv, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);


        // Headline, name, location, industry, category and summary each show only when they have
        // data; headline, category and summary also count an empty string as missing.
        if (user.getHeadline() != null && !user.getHeadline().equals("")) {
            mHeadlineDescriptionTv.setText(user.getHeadline());
            mHeadlineDescriptionTv.setVisibility(View.VISIBLE);
        } else {
            mHeadlineDescriptionTv.setVisibility(View.GONE);
        }

        if (user.getName() != null) {
            nameTv.setText(user.getName());
            nameTv.setVisibility(View.VISIBLE);
        } else {
            nameTv.setVisibility(View.GONE);
        }

        if (user.getLocation() != null) {
            locationTv.setText(user.getLocation());
            locationTv.setVisibility(View.VISIBLE);
        } else {
            locationTv.setVisibility(View.GONE);
        }

        // Industry needs both the nested object and its text to be non-null.
        if (user.getJobIndustry() != null && user.getJobIndustry().getJobIndustry() != null) {
            mIndustryValueTv.setText(user.getJobIndustry().getJobIndustry());
            mProfileIndustryLl.setVisibility(View.VISIBLE);
        } else {
            mProfileIndustryLl.setVisibility(View.GONE);
        }

        if (user.getProfileCategory() != null && user.getProfileCategory().length() > 0) {
            mProfileCategoryValueTv.setText(user.getProfileCategory());
            mProfileCategoryLl.setVisibility(View.VISIBLE);
        } else {
            mProfileCategoryLl.setVisibility(View.GONE);
        }

        if (user.getSummary() != null && user.getSummary().length() > 0) {
            mSummaryDescriptionTv.setText(user.getSummary());
            mSummaryTitleTv.setVisibility(View.VISIBLE);
            mSummaryDescriptionTv.setVisibility(View.VISIBLE);
        } else {
            mSummaryTitleTv.setVisibility(View.GONE);
            mSummaryDescriptionTv.setVisibility(View.GONE);
        }

        // The meeting card depends on meetingToDisplay, which only getMeeting sets.
        if (meetingToDisplay == null) {
            mMeetingFl.setVisibility(View.GONE);
        } else {
            mMeetingFl.setVisibility(View.VISIBLE);
            // Only "pending" and "accepted" set the header and button actions; for any other
            // status the card still shows date, time and place, with header and buttons left as an
            // earlier render set them.
            switch (meetingToDisplay.getStatus()) {
                case "pending": {
                    // The cancel and reschedule pair is shown when the current user is the
                    // requestor or the meeting needs rescheduling. Otherwise the accept and
                    // decline pair is shown.
                    if (String.valueOf(meetingToDisplay.getRequestorId()).equals(App.getCurrentUserIdString()) || meetingToDisplay.isNeedReschedule()) {
                        // The current user made this request: header from the outgoing-request
                        // text with [user_name] replaced by the requestor's name, Cancel on the
                        // left and Reschedule on the right.
                        mMeetingHeaderTv.setText(App.data.getTranslation().meetingsPendingMeetingFromYou.replace("[user_name]", meetingToDisplay.getRequestor()));
                        mMeetingNegativeButton.setText(App.data.getTranslation().utilCancel);
                        mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling sends "declined" for this meeting as the current
                                // user; on success getMeeting reloads the card, on an error status
                                // the response is only logged, and network failures are ignored.
                                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            return;
                                        }

                                        getMeeting();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {

                                    }
                                });

                            }
                        });
                        // Reschedule opens CreateMeetingFragment in reschedule mode with the
                        // meeting id; unlike the accepted case, there is no meeting-limit check
                        // first.
                        mMeetingPositiveButton.setText(App.data.getTranslation().meetingsRescheduleButton);
                        mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user", user);
                                bundle.putBoolean("reschedule", true);
                                bundle.putInt("meeting_id", meetingToDisplay.getMeetingId());
                                createMeetingFragment.setArguments(bundle);
                                createMeetingFragment.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
                                    @Override
                                    public void didDismissMeetingCreation() {
                                        getMeeting();
                                    }
                                });
                                getMainFragmentActivity().addFragment(createMeetingFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                            }
                        });
                    } else {
                        // Request from the other user: Decline sends "declined" and Accept sends
                        // "accepted", and each reloads the card on success.
                        mMeetingHeaderTv.setText(App.data.getTranslation().meetingsPendingMeetingForYou.replace("[user_name]", meetingToDisplay.getRequestor()));
                        mMeetingNegativeButton.setText(App.data.getTranslation().meetingsDeclineButton);
                        mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            return;
                                        }

                                        getMeeting();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {

                                    }
                                });

                            }
                        });
                        // Accept runs the same request with "accepted".
                        mMeetingPositiveButton.setText(App.data.getTranslation().meetingsAcceptButton);
                        mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("accepted")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            return;
                                        }

                                        getMeeting();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {

                                    }
                                });

                            }
                        });
                    }
                } break;
                // Accepted meeting: the header text is the same either way; only the left button's
                // label differs, and both labels send "declined".
                case "accepted": {
                    // This compares the profile user's id, not the current user's, with the
                    // requestor: when the profile user asked for the meeting, the left button says
                    // Cancel.
                    if (user.getId().intValue() == meetingToDisplay.getRequestorId()) {
                        mMeetingHeaderTv.setText(App.data.getTranslation().meetingsScheduledMeetingHeader.replace("[user_name]", meetingToDisplay.getRequestor()));
                        mMeetingNegativeButton.setText(App.data.getTranslation().utilCancel);
                        mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            return;
                                        }

                                        getMeeting();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {

                                    }
                                });
                            }
                        });
                    } else {
                        mMeetingHeaderTv.setText(App.data.getTranslation().meetingsScheduledMeetingHeader.replace("[user_name]", meetingToDisplay.getRequestor()));
                        mMeetingNegativeButton.setText(App.data.getTranslation().meetingsDeclineButton);
                        mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                                    @Override
                                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                                        if (!response.isSuccessful()) {
                                            Log.e(TAG, response.message());
                                            return;
                                        }

                                        getMeeting();
                                    }

                                    @Override
                                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {

                                    }
                                });

                            }
                        });
                    }
                    // The reschedule button is the same for both sides of an accepted meeting.
                    mMeetingPositiveButton.setText(App.data.getTranslation().meetingsRescheduleButton);
                    mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the meeting limit with this meeting's id as a string before
                            // opening CreateMeetingFragment in reschedule mode; its dismissal
                            // reloads the card.
                            MeetingUtil.getInstance().checkMeetingLimit(getActivity(), user.getId().intValue(), meetingToDisplay != null ? String.valueOf(meetingToDisplay.getMeetingId()) : null, new MeetingUtil.OnMeetingLimit() {
                                @Override
                                public void onMeetingLimitHit() {
                                }

                                @Override
                                public void onMeetingLimitNotHit() {
                                    CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("user", user);
                                    bundle.putBoolean("reschedule", true);
                                    bundle.putInt("meeting_id", meetingToDisplay.getMeetingId());
                                    createMeetingFragment.setArguments(bundle);
                                    createMeetingFragment.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
                                        @Override
                                        public void didDismissMeetingCreation() {
                                            getMeeting();
                                        }
                                    });
                                    getMainFragmentActivity().addFragment(createMeetingFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                                }
                            });
                        }
                    });
                } break;
            }

            // Date, start and end times are all formatted in the meeting's own timezone rather
            // than the device's.
            String dateString = NewDateUtils.getInstance().formatDetailedProfileMeetingDate(meetingToDisplay.getDateStart(), meetingToDisplay.getTimezone());

            String startDateString = NewDateUtils.getInstance().formatTime(meetingToDisplay.getDateStart(), meetingToDisplay.getTimezone());
            String endDateString = NewDateUtils.getInstance().formatTime(meetingToDisplay.getDateEnd(), meetingToDisplay.getTimezone());

            mMeetingDateTv.setText(dateString);
            // Joins the two times with a dash, so start "9:00" and end "9:30" read "9:00 - 9:30".
            mMeetingTimeTv.setText(String.format("%s - %s", startDateString, endDateString));
            mMeetingLocationTv.setText(meetingToDisplay.getLocation());
            // The comment line shows only for a non-empty message.
            if (meetingToDisplay.getMessage() != null && meetingToDisplay.getMessage().length() > 0) {
                mMeetingCommentTv.setVisibility(View.VISIBLE);
                mMeetingCommentTv.setText(meetingToDisplay.getMessage());
            } else {
                mMeetingCommentTv.setVisibility(View.GONE);
            }
        }

        // The remove-handshake button gets the current connection status, which may still be null,
        // and this fragment as the callback target that receives onMatchDeleted.
        ProfileViewController.initRemoveHandshakeButton(user, mBottomButtonsType, parentView, this);
        ProfileViewController.initConnections(getActivity(), user, parentView);
        ProfileViewController.initSkills(getActivity(), user, parentView);
        ProfileViewController.initJobTitles(getActivity(), user, parentView);

        // The loading overlay goes away only after a non-null user has been drawn.
        loadingFl.setVisibility(View.GONE);
    }

    /**
     * Fetches the profile in the current user's container. On success the body's data goes to
     * updateViews; on an error status or network failure ErrorHandler gets the code, or 500 for a
     * failure, with a listener whose onOk runs getUser again, so retries go on as long as the user
     * keeps confirming.
     */
    private void getUser() {
        if (mGripProgressBar != null) {
            mGripProgressBar.setVisibility(View.VISIBLE);
        }
        // The grip progress bar is shown only once views are bound, hence the null check above.
        RetrofitApi.getInstance().getApiInterface().getUser(App.data.getUser().getCurrentContainerId(), userId).enqueue(new Callback<BaseThingModel>() {
            @Override
            public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {

                if (!response.isSuccessful()) {
                    ErrorHandler.onUnauthorized(getMainFragmentActivity(), response.code(), new ErrorHandler.OnOkDialogListener() {
                        @Override
                        public void onOk() {
                            getUser();
                        }
                    });
                    Log.e(TAG, response.message());
                    return;
                }

                BaseThingModel baseThingModel = response.body();

                // Replaces the stored user with the fetched one, even when the arguments already
                // held a user.
                updateViews(baseThingModel.data);

            }

            @Override
            public void onFailure(Call<BaseThingModel> call, Throwable t) {

                ErrorHandler.onUnauthorized(getMainFragmentActivity(), 500, new ErrorHandler.OnOkDialogListener() {
                    @Override
                    public void onOk() {
                        getUser();
                    }
                });
            }
        });

    }

    /**
     * The dismissal listener is told before the base class detaches.
     */
    @Override
    public void onDetach() {

        if (mDetailedProfileInterface != null)
            mDetailedProfileInterface.onDetailedProfileFragmentDismissed();

        super.onDetach();
    }

    /**
     * Must be set before the fragment detaches to be called.
     */
    public void setDetailedProfileInterface(DetailedProfileInterface detailedProfileInterface) {
        this.mDetailedProfileInterface = detailedProfileInterface;
    }

    /**
     * After a match is deleted, returns to the swipe view, but only while this fragment is
     * resumed.
     */
    @Override
    public void onMatchDeleted() {
        // only remove fragment if it is resumed
        if (isResumedOnly()) {
            getMainFragmentActivity().popToSwipeView();
        }
    }

    /**
     * Message from the match dialog opens the chat for the matched user.
     */
    @Override
    public void onMatchDialogMessage(User user) {
        getMainFragmentActivity().showChatDialog(user.getId().intValue(), false);
    }

    @Override
    public void onMatchDialogCancel(User user) {
        // Cancelling the match dialog closes the profile; onAccept has already reported the answer.
        if (isResumedOnly()) {
            getMainFragmentActivity().popBackStack();
        }
    }

    @Override
    public void onMatchDialogRequestMeeting(User user) {
    }

    /**
     * Shows the LinkedIn login dialog in a transaction added to the back stack, so Back closes it.
     * A successful login stores the returned user, saves app data asynchronously and closes the
     * dialog; an error shows the ErrorHandler dialog as a 500 with an OK that does nothing.
     */
    private void startLoginDialog() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);

        final LinkedInDialogFragment mLinkedInDialogFragment = new LinkedInDialogFragment();
        mLinkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener() {
            @Override
            public void onLoginSuccess(UserLogged user) {
                // A null user from the dialog still closes the dialog; only a non-null one is
                // stored.
                if (user != null) {
                    App.getInstance().setUser(user);
                    App.getInstance().saveDataAsync();
                }
                if (mLinkedInDialogFragment != null) {
                    mLinkedInDialogFragment.dismiss();
                }
            }

            @Override
            public void onLoginError() {
                ErrorHandler.onUnauthorized(getMainFragmentActivity(), 500, new ErrorHandler.OnOkDialogListener() {
                    @Override
                    public void onOk() {
                    }
                });
            }
        });
        mLinkedInDialogFragment.show(transaction, mLinkedInDialogFragment.getClass().getSimpleName());
    }

    /**
     * Set this before the user can answer, since dismiss reads it when its delayed task runs.
     */
    public void setDetailedProfileAnswerListener(DetailedProfileAnswerListener listener) {
        mDetailedProfileAnswerListener = listener;
    }

    /**
     * Sets the fixed labels from the current translation; the user's own data is filled by
     * updateViews.
     */
    private void setTranslations() {
        mHeadlineTitleTv.setText(App.data.getTranslation().profileHeadlineTitle);
        mGripTitleTv.setText(App.data.getTranslation().profileGripTitle);
        mSummaryTitleTv.setText(App.data.getTranslation().profileSectionHeaderBiography);
        mIndustryTitleTv.setText(App.data.getTranslation().profileIndustryTitle);

        mProfileCategoryTitleTv.setText(App.data.getTranslation().editProfileCategoryTitle);

        acceptBtn.setText(App.data.getTranslation().swipeScreenCardInterested);
        declineBtn.setText(App.data.getTranslation().swipeScreenCardSkip);

        mAlreadySwipedButton.setText(App.data.getTranslation().profileAlreadySwiped);

        mSendMessageBtn.setText(App.data.getTranslation().matchSendMessageButtonTitle);

        mReasonToMeetTv.setText(App.data.getTranslation().profileReasonsToMeetTitle);
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW for it; a null URL does nothing.
     */
    private void openProfilePage(String profilePageUrl) {
        if (profilePageUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profilePageUrl));
            startActivity(intent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, which
     * becomes false; any other outcome returns true.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads meetings with this user and shows the first one returned.
     */
    private void getMeeting() {
        RetrofitApi.getInstance().getApiInterface().getMeetingWithUser(userId).enqueue(new Callback<BaseArrayModel<Meeting>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Meeting>> call, Response<BaseArrayModel<Meeting>> response) {

                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }

                ArrayList<Meeting> list = new ArrayList<>();
                // The response data is copied into a fresh list before use.
                list.addAll(response.body().data);

                // When a meeting exists, the request-meeting button is hidden, since the card
                // takes its place.
                if (list.size() > 0) {
                    meetingToDisplay = list.get(0);
                    mRequestMeetingButton.setVisibility(View.GONE);
                    mMeetingFl.setVisibility(View.VISIBLE);
                } else {
                    // With no meeting the card is hidden on the next render, but the request
                    // button is not shown again here.
                    meetingToDisplay = null;
                }
                // Redraws with the stored user so the card matches the new meetingToDisplay.
                updateViews(user);
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Meeting>> call, Throwable t) {

            }
        });
    }

    /**
     * Shows one bottom button group for the connection status: NONE shows the swipe buttons,
     * CONNECTED shows send message, and INTERESTED or SKIPPED shows the already-swiped button.
     */
    private void applyBottomButtons() {
        switch (mBottomButtonsType) {
            case NONE: {
                mSendMessageFl.setVisibility(View.GONE);
                mAlreadySwipedButtonFl.setVisibility(View.GONE);
                swipeButtonsFl.setVisibility(View.VISIBLE);
            } break;
            case CONNECTED: {
                swipeButtonsFl.setVisibility(View.GONE);
                mAlreadySwipedButtonFl.setVisibility(View.GONE);
                mSendMessageFl.setVisibility(View.VISIBLE);
            } break;
            case INTERESTED:
            case SKIPPED:{
                swipeButtonsFl.setVisibility(View.GONE);
                mSendMessageFl.setVisibility(View.GONE);
                mAlreadySwipedButtonFl.setVisibility(View.VISIBLE);
            } break;
            // Any other status leaves all three groups as they were, which after initResources
            // means hidden.
            default:
                break;
        }
    }
}
