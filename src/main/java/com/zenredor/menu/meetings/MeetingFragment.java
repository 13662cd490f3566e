/*
 * Shows the details of one meeting and lets the user act on it: date and time in the event or
 * device timezone, location, status, participants, a virtual-room button, and accept, reschedule
 * and decline actions. onCreate reads the meeting, ids, link and schedule item from saved state or
 * arguments. initResources then loads the other party through getData when a Meeting object was
 * passed, or first fetches the meeting by its ids through getMeeting. Each network callback writes
 * shared fields (meeting, user, meetingSupplier, meetingURL) and calls refreshUI, which redraws
 * every view from those fields. Offline, refreshUIoffline draws a reduced view from the
 * ScheduleItem instead. Event-bus subscribers and a local broadcast receiver feed virtual-room
 * results, rating saves and refresh requests back into the same fields.
 */
package com.zenredor.menu.meetings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.VirtualMeetingInfoLoadedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.MenuFragment;
import com.zenredor.networking.MeetingEndpoint;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.Relation;
import com.zenredor.util.retrofit.models.Relationship;
import com.zenredor.util.retrofit.models.ScheduleAttendee;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostMeetingAccept;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingFragment extends BaseFragmentNew {

    public static final String TAG = "MeetingFragment";

    /**
     * Bundle keys read by retrieveData; the same keys serve both fragment arguments and saved
     * instance state, because onCreate hands either bundle to retrieveData.
     */
    public static final String ARGS_MEETING = "ARGS_MEETING";
    public static final String ARGS_SCHEDULE_ITEM = "ARGS_SCHEDULE_ITEM";
    public static final String ARGS_OPEN_RATING_IMMEDIATELY = "ARGS_OPEN_RATING_IMMEDIATELY";
    /**
     * A value here seeds meetingURL, so a non-empty link lets onVirtualMeetingStartClick open the
     * room at once without requesting the link again.
     */
    public static final String ARGS_MEETING_URL = "ARGS_MEETING_URL";
    /**
     * Kept as a string: it is compared as-is with event meeting ids, and getMeeting parses it with
     * Integer.parseInt, so it must be numeric whenever a thing id is also supplied.
     */
    public static final String ARGS_MEETING_ID = "ARGS_MEETING_ID";
    /**
     * Parsed with Long.parseLong in getMeeting to request the meetings of that thing; a
     * non-numeric value throws there.
     */
    public static final String ARGS_MEETING_THING_ID = "ARGS_MEETING_THING_ID";

    private TextView toolbarTitle;
    private TextView remoteTimezoneDate;
    private View commentContainer;
    private TextView commentText;
    private TextView dateText;
    private TextView timeText;
    private TextView locationText;
    private TextView statusText;
    private TextView participantName;
    private TextView participantInfo;
    private ImageView participantImage;
    private View buttonsContainer;
    private ViewGroup bottomButtonsContainer;
    private TextView participantsTitle;
    private TextView organizerTitle;

    private Button acceptButton;
    private Button rescheduleButton;
    private Button cancelButton;
    private ImageView sendStatusIcon;
    private TextView sendStatusText;
    private ImageView messageIcon;
    private ImageView dateIcon;
    private ImageView locationIcon;
    private ImageView locationIconArrow;
    private ImageView statusIcon;
    private ProgressBar virtualMeetingProgress;

    private RecyclerView participantsRecyclerView;
    private ParticipantsAdapter adapter;
    /**
     * Null until it comes from the arguments or from getMeeting; refreshUI hides the action
     * buttons and returns early while it is null.
     */
    private Meeting meeting;
    /**
     * Used only by the offline view, which draws from this item instead of the meeting.
     */
    private ScheduleItem scheduleItem;
    /**
     * The other party of the meeting, loaded by getData; the workshop card and the offline
     * headline read it, and reloadMeeting does nothing while it is null.
     */
    private User user;

    /**
     * Together with the flag below this makes the rating dialog open at most once per fragment
     * instance, and only when the caller asked for it.
     */
    private boolean shouldOpenRatingImmediately = false;
    private boolean isRatingAlreadyOpenedAfterStart = false;

    private ViewGroup workshopInfoContainer;
    private TextView workshopTitle;
    private TextView workshopSubtitle;

    /**
     * The attendee matched to the organizer's first relation target in getSupplierInfo; workshop
     * meetings show this attendee on the card and filter it out of the list.
     */
    private ScheduleAttendee meetingSupplier;

    private ViewGroup participantsTitleContainer;
    private ViewGroup organizerContainer;
    private View organizerTitleSeparator;

    private View virtualMeetingContainer;
    private TextView virtualMeetingText;
    private TextView virtualMeetingNotAvailableTopText;
    private TextView virtualMeetingNotAvailableBottomText;
    private View virtualMeetingNotAvailableContainer;
    private TextView localDateTimezone;

    private RatingButtonsContainer ratingButtonsContainer;

    private String meetingId;
    /**
     * Either the real room link or the bare provider keyword written by onContainerConfigReceived;
     * updateVirtualMeetingRoomButton checks it for that keyword.
     */
    private String meetingURL;
    private String meetingThingId;

    public MeetingFragment() { }

    @Override
    public void setFragment() {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_meeting;
    }

    // get bundle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes priority over arguments when both exist; when neither exists, every
        // field keeps its default and the screen later shows the null-meeting state.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            retrieveData(savedInstanceState);
        } else if (getArguments() != null) {
            retrieveData(getArguments());
        }
    }

    // binding data
    @Override
    public void initResources(View view) {
        // font style
        FontContainer.setFont(App.latoBold, participantsTitle, toolbarTitle, statusText, workshopTitle, organizerTitle, virtualMeetingNotAvailableTopText, virtualMeetingText);
        FontContainer.setFont(App.latoRegular, commentText, dateText, locationText, participantName, participantInfo, workshopSubtitle, virtualMeetingNotAvailableBottomText, localDateTimezone, remoteTimezoneDate);
        FontContainer.setFont(App.latoitalic, remoteTimezoneDate);

        acceptButton.setText(App.data.getTranslation().meetingsAcceptButton);
        cancelButton.setText(App.data.getTranslation().utilCancel);
        rescheduleButton.setText(App.data.getTranslation().meetingsRescheduleButton);
        participantsTitle.setText(App.data.getTranslation().meetingParticipantsTitle);
        organizerTitle.setText(App.data.getTranslation().workshopsOrganizerLabel);

        virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().meetingsVirtualRoomButtonInactive);
        virtualMeetingText.setText(App.data.getTranslation().meetingsVirtualRoomButton);
        // Seconds become whole minutes by integer division, so 900 s gives 15 and 90 s gives 1;
        // with no container the placeholder shows 0.
        int minutes = App.data.getContainer() != null ? App.data.getContainer().getVirtualMeetingAllowedTimeBeforeSeconds() / 60 : 0;
        virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().meetingsVirtualRoomClosedDescription.replace("[start_before_time]", String.valueOf(minutes)));

        // Must be created before the load below, because the synchronous offline path reaches
        // refreshUIoffline, which calls setMeeting on this object.
        ratingButtonsContainer = new RatingButtonsContainer(view);

        UIUtils.setImageGlobalTint(dateIcon);
        UIUtils.setImageGlobalTint(locationIcon);
        UIUtils.setImageGlobalTint(messageIcon);
        UIUtils.setImageGlobalTint(statusIcon);

        UIUtils.setBackgroundDrawableGlobalTint(virtualMeetingNotAvailableContainer);
        UIUtils.setBackgroundDrawableGlobalTint(virtualMeetingContainer);
        UIUtils.setProgressBackgroundGlobalTintAPI21(virtualMeetingProgress, Color.WHITE);

        // A passed Meeting skips the meeting fetch and only loads the other party; otherwise the
        // meeting is fetched by id. Network callbacks are asynchronous, so the adapter created
        // below exists before any callback reaches refreshUI, and the synchronous offline path
        // never touches the adapter.
        if (meeting != null) {
            getData();
        } else {
            getMeeting();
        }

        // Nested scrolling is turned off so the list does not consume scroll gestures separately
        // from its parent.
        participantsRecyclerView.setNestedScrollingEnabled(false);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ParticipantsAdapter();
        participantsRecyclerView.setAdapter(adapter);
    }

    /**
     * Puts the virtual-room area into one of three states: both views hidden, the "not available"
     * card, or the active join button. It does nothing without a container, because the opening
     * window depends on a container setting.
     */
    private void updateVirtualMeetingRoomButton() {
        if (App.data.getContainer() == null) {
            return;
        }
        int minutes = App.data.getContainer() != null ? App.data.getContainer().getVirtualMeetingAllowedTimeBeforeSeconds() / 60 : 0;
        // Both texts are reset on every call because the provider branch below overwrites them
        // with live-stream wording.
        virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().meetingsVirtualRoomButtonInactive);
        virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().meetingsVirtualRoomClosedDescription.replace("[start_before_time]", String.valueOf(minutes)));

        // shouldShowVirtualMeetings returns true only with a non-null meeting, so the
        // short-circuit keeps hasEnded from being called on null.
        if (!shouldShowVirtualMeetings() || meeting.hasEnded()) {
            virtualMeetingContainer.setVisibility(View.GONE);
            virtualMeetingNotAvailableContainer.setVisibility(View.GONE);
        } else {
            // When the link or marker holds the provider keyword, the join button never appears;
            // the unavailable card shows the live-stream title and subtext instead, and the time
            // window is not checked.
            if (meetingURL != null && meetingURL.contains("vonage")) {
                virtualMeetingContainer.setVisibility(View.GONE);
                virtualMeetingNotAvailableContainer.setVisibility(View.VISIBLE);
                virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().watchLiveStreamVonageTitle);
                virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().watchLiveStreamVonageSubtext);
                return;
            }
            // The button unlocks the allowed number of seconds before the start. Example: a start
            // of 10,000 s with 600 s allowed gives a threshold of 9,400,000 ms; before that the
            // closed card shows, and from then on the join button does.
            if (System.currentTimeMillis() < meeting.getDateStart() * 1000L - App.data.getContainer().getVirtualMeetingAllowedTimeBeforeSeconds() * 1000) {
                virtualMeetingContainer.setVisibility(View.GONE);
                virtualMeetingNotAvailableContainer.setVisibility(View.VISIBLE);
            } else {
                virtualMeetingContainer.setVisibility(View.VISIBLE);
                virtualMeetingNotAvailableContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the container allows virtual meetings, the meeting is regular or multi-user,
     * and its status is "accepted" in any letter case.
     */
    private boolean shouldShowVirtualMeetings() {
        // virtual meetings must be allowed for the container
        if (App.data.getContainer() == null || !App.data.getContainer().isAllowedVirtualMeeting()) {
            return false;
        }

        // meeting type neither regular nor multi-user
        if (meeting != null && !meeting.isRegularMeeting() && !meeting.isMultiUserMeeting()) {
            return false;
        }

        // only accepted meetings
        if (meeting != null && "accepted".equalsIgnoreCase(meeting.getStatus())) {
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new receiver is made for each view and removed in onDestroyView. It reloads the
        // meeting whenever the refresh action is broadcast, including the broadcasts this fragment
        // sends after accept and decline.
        LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadMeeting();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_REFRESH_MEETINGS, new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));
        // The spinner stays until onVirtualMeetingDataLoaded gets a link or an event for another
        // meeting, onContainerConfigReceived runs, or onApiError sees the virtual-meeting tag.
        showVirtualMeetingLoadingProgress();
        MeetingEndpoint.getVirtualMeetingInfo(meetingId);
    }

    @Override
    protected void retrieveData(Bundle bundle) {
        // retrieve data
        if (bundle.containsKey(ARGS_MEETING)) {
            this.meeting = bundle.getParcelable(ARGS_MEETING);
        }
        if (bundle.containsKey(ARGS_MEETING_ID)) {
            this.meetingId = bundle.getString(ARGS_MEETING_ID);
        }
        if (bundle.containsKey(ARGS_MEETING_URL)) {
            this.meetingURL = bundle.getString(ARGS_MEETING_URL);
        }
        if (bundle.containsKey(ARGS_MEETING_THING_ID)) {
            this.meetingThingId = bundle.getString(ARGS_MEETING_THING_ID);
        }
        if (bundle.containsKey(ARGS_SCHEDULE_ITEM)) {
            this.scheduleItem = bundle.getParcelable(ARGS_SCHEDULE_ITEM);
        }

        // Defaults to false, so the rating dialog opens automatically only when the caller sets
        // this flag.
        shouldOpenRatingImmediately = bundle.getBoolean(ARGS_OPEN_RATING_IMMEDIATELY, false);
    }

    /**
     * Redraws everything from the current fields and can run any number of times; onResume, every
     * network callback and the accept and decline handlers call it. The views from bindView must
     * already be assigned.
     */
    private void refreshUI() {
        Log.e(TAG, "MEETING refreshUI()");

        if (meeting == null) {
            Log.e(TAG, "Meeting is NULL!");
            buttonsContainer.setVisibility(View.GONE);
            return;
        } else {
            buttonsContainer.setVisibility(View.VISIBLE);
        }

        // The workshop card needs the other party's user record, so it stays hidden until getData
        // has loaded it.
        if (meeting.isWorkshop() && user != null) {
            workshopInfoContainer.setVisibility(View.VISIBLE);
            workshopTitle.setText(user.getName());
            workshopSubtitle.setText(user.getHeadline());
        } else {
            workshopInfoContainer.setVisibility(View.GONE);
        }

        updateVirtualMeetingRoomButton();

        // Accept starts hidden and is shown only for pending meetings that the current user did
        // not organize and that do not need rescheduling.
        acceptButton.setVisibility(View.GONE);
        ratingButtonsContainer.setMeeting(meeting);

        toolbarTitle.setText(App.data.getTranslation().meetingScheduleHeadline);

        if (meeting.getStatus().equalsIgnoreCase("pending") && App.getCurrentUserId() != meeting.getOrganizerId()) {
            acceptButton.setVisibility(meeting.isNeedReschedule() ? View.GONE : View.VISIBLE);
        }

        // Multi-user meetings offer reschedule only to their requestor; every other meeting always
        // shows it.
        rescheduleButton.setVisibility(meeting.isMultiUserMeeting() && meeting.getRequestorId() != App.getCurrentUserId() ? View.GONE : View.VISIBLE);

        if (meeting.isSeen()) {
            sendStatusIcon.setImageResource(R.drawable.meeting_seen);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSeen);
        } else {
            sendStatusIcon.setImageResource(R.drawable.meeting_sent);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSent);
        }
        UIUtils.setImageGlobalTint(sendStatusIcon);

        // TextUtils.isEmpty treats both null and "" as no message, so the comment row is hidden in
        // either case.
        if (TextUtils.isEmpty(meeting.getMessage())) {
            commentContainer.setVisibility(View.GONE);
        } else {
            commentContainer.setVisibility(View.VISIBLE);
        }

        UIUtils.setImageGlobalTint(locationIconArrow);

        setupExternalLocation(meeting);

        // The device zone id, such as a region/city id, drives the local times and is shown as the
        // zone label.
        String currentTimeZone = TimeZone.getDefault().getID();

        final String timeRemote = NewDateUtils.getInstance().formatTime(meeting.getDateStart(), meeting.getTimezone());
        final String time2Remote = NewDateUtils.getInstance().formatTime(meeting.getDateEnd(), meeting.getTimezone());
        final String dateRemote = NewDateUtils.getInstance().formatMeetingDetailsDate(meeting.getDateStart(), meeting.getTimezone());

        final String timeLocal = NewDateUtils.getInstance().formatTime(meeting.getDateStart(), currentTimeZone);
        final String time2Local = NewDateUtils.getInstance().formatTime(meeting.getDateEnd(), currentTimeZone);
        final String dateLocal = NewDateUtils.getInstance().formatMeetingDetailsDate(meeting.getDateStart(), currentTimeZone);

        // Local mode applies only when the app setting asks for it and the event zone differs from
        // the device zone. Example: a 14:00–15:00 meeting in a zone two hours ahead of the device
        // shows "12:00 - 13:00" with the device zone id, plus "14:00 - 15:00" and the event-zone
        // suffix; the date is local too and can differ near midnight.
        if (App.shouldShowMeetingTimeInLocalTimezone() && !App.isSameTimezoneAsLocal(meeting.getTimezone())) {
            dateText.setText(dateLocal);
            timeText.setText(String.format("%s - %s", timeLocal, time2Local));
            remoteTimezoneDate.setVisibility(View.VISIBLE);
            localDateTimezone.setVisibility(View.VISIBLE);
            localDateTimezone.setText(currentTimeZone);
            remoteTimezoneDate.setText(String.format("%s - %s %s", timeRemote, time2Remote, App.data.getTranslation().inEventTimezoneSuffix));
        } else {
            dateText.setText(dateRemote);
            timeText.setText(String.format("%s - %s", timeRemote, time2Remote));
            remoteTimezoneDate.setVisibility(View.GONE);
            localDateTimezone.setVisibility(View.GONE);
        }

        commentText.setText(meeting.getMessage());
        locationText.setText(meeting.getLocation());

        if (meeting != null) {
            // For workshops nothing here changes until getSupplierInfo has found the supplier. The
            // list then excludes the supplier and the organizer, and only the supplier sees it;
            // everyone else gets the participants section hidden.
            if (meeting.isWorkshop()) {
                if (meetingSupplier != null) {
                    List<ScheduleAttendee> supplierAttendees = new ArrayList<>();
                    for (ScheduleAttendee attendee : meeting.getAttendees()) {
                        // Attendee ids are strings, so the numeric organizer id is converted with
                        // String.valueOf before the comparison.
                        if (!attendee.getId().equals(meetingSupplier.getId()) && !attendee.getId().equals(String.valueOf(meeting.getOrganizerId()))) {
                            supplierAttendees.add(attendee);
                        }
                    }

                    participantName.setText(meetingSupplier.getName());
                    participantInfo.setText(meetingSupplier.getHeadline());
                    if (!TextUtils.isEmpty(meetingSupplier.getPictureUrl())) {
                        GlideUtils.loadImage(participantImage, meetingSupplier.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                    } else {
                        GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                    }

                    if (isCurrentUserOrganizer()) {
                        adapter.setData(supplierAttendees);
                        adapter.notifyDataSetChanged();
                    } else {
                        participantsTitleContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                // For ordinary meetings the organizer section is hidden; the card shows the first
                // attendee and the list holds every attendee except the current user.
                organizerTitle.setVisibility(View.GONE);
                organizerContainer.setVisibility(View.GONE);
                organizerTitleSeparator.setVisibility(View.GONE);

                // get(0) assumes at least one attendee; an empty list would throw
                // IndexOutOfBoundsException.
                ScheduleAttendee participant = meeting.getAttendees().get(0);

                List<ScheduleAttendee> participants = new ArrayList<>();
                for (ScheduleAttendee attendee : meeting.getAttendees()) {
                    if (attendee.getId().equals(String.valueOf(App.getCurrentUserId())))
                        continue;
                    participants.add(attendee);
                }

                participantName.setText(participant.getName());
                if (!TextUtils.isEmpty(participant.getPictureUrl())) {
                    GlideUtils.loadImage(participantImage, participant.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                } else {
                    GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                }
                participantInfo.setText(participant.getHeadline());

                adapter.setData(participants);
                adapter.notifyDataSetChanged();
            }
        }


        setStatusText();

        // A locked meeting hides all bottom actions, and this runs last so it overrides the button
        // visibility set above.
        if (meeting.isLocked()){
            bottomButtonsContainer.setVisibility(View.GONE);
        } else {
            bottomButtonsContainer.setVisibility(View.VISIBLE);
        }

    }

    // Listeners region:
    private void onVirtualMeetingStartClick() {
        if (TextUtils.isEmpty(meetingURL)) {
            showVirtualMeetingLoadingProgress();
            MeetingEndpoint.getVirtualMeetingInfo(meetingId);
        } else {
            try {
                MainFragmentActivity.openWebPage(meetingURL, "Virtual Meeting", "TAG");
            } catch (Exception e) {
                showAndLogError(App.data.getTranslation().meetingsVirtualRoomOpenError);
            }
        }
    }

    private void showVirtualMeetingLoadingProgress() {
        virtualMeetingText.setVisibility(View.GONE);
        virtualMeetingProgress.setVisibility(View.VISIBLE);
    }

    private void hideVirtualMeetingLoadingProgress() {
        virtualMeetingText.setVisibility(View.VISIBLE);
        virtualMeetingProgress.setVisibility(View.GONE);
    }

    @Subscribe
    public void onVirtualMeetingDataLoaded(VirtualMeetingInfoLoadedEvent event) {
        // Events for other meetings only stop the spinner. For this meeting an empty link triggers
        // a container config request to learn the provider, and the spinner stays until
        // onContainerConfigReceived.
        if (TextUtils.equals(event.getMeetingId(), this.meetingId)) {
            meetingURL = event.getVirtualMeetingUrl();
            if (TextUtils.isEmpty(meetingURL)) {
                OnboardingMetadataEndpoint.getContainerConfig();
            } else {
                hideVirtualMeetingLoadingProgress();
                updateVirtualMeetingRoomButton();
            }
        } else {
            hideVirtualMeetingLoadingProgress();
        }
    }

    @Subscribe
    public void onContainerConfigReceived(ContactSharingSettingsReceivedEvent event) {
        // The chained getters assume the response carries every level down to the provider name;
        // any null there throws before the check.
        hideVirtualMeetingLoadingProgress();
        if (event.getContactSharingInfo()
                .getData()
                .getContactSharingContainer()
                .getContactSharingOptions()
                .getVirtualMeetingRoomProvider()
                .contains("vonage")) {
            // Only the keyword is stored, not a real link, so updateVirtualMeetingRoomButton takes
            // its live-stream branch; onVirtualMeetingStartClick would pass this value to
            // openWebPage if tapped.
            meetingURL = "vonage";
            updateVirtualMeetingRoomButton();
        }
    }

    @Subscribe
    public void onApiError(ApiCallFailedEvent event) {
        // Only failures carrying the virtual-meeting tag stop the spinner; failures from other
        // calls are ignored here.
        if ("TAG_GET_VIRTUAL_MEETING_INFO".equals(event.getTag())) {
            hideVirtualMeetingLoadingProgress();
        }
    }

    /**
     * Assigned in onViewCreated and unregistered in onDestroyView; it stays null if the view was
     * never created.
     */
    private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;

    /**
     * Offline fallback drawn from scheduleItem alone: action buttons and the comment are hidden,
     * date and times share dateText on two lines, timeText is left as it was, and the first
     * attendee whose id differs from the current user (ignoring case) fills the card.
     */
    private void refreshUIoffline() {
        Log.e(TAG, "MEETING refreshUI()");

        if (scheduleItem == null) {
            Log.e(TAG, "scheduleItem is NULL!");
            return;
        }

        buttonsContainer.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        ratingButtonsContainer.setMeeting(meeting);

        toolbarTitle.setText(App.data.getTranslation().meetingScheduleHeadline);

        if (scheduleItem.isSeen()) {
            sendStatusIcon.setImageResource(R.drawable.meeting_seen);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSeen);
        } else {
            sendStatusIcon.setImageResource(R.drawable.meeting_sent);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSent);
        }

        UIUtils.setImageGlobalTint(sendStatusIcon);

        commentContainer.setVisibility(View.GONE);

        final String startTime = NewDateUtils.getInstance().formatTime(scheduleItem.getDateStart(), scheduleItem.getTimezone());
        final String endTime = NewDateUtils.getInstance().formatTime(scheduleItem.getDateEnd(), scheduleItem.getTimezone());
        final String date = NewDateUtils.getInstance().formatMeetingDetailsDate(scheduleItem.getDateStart(), scheduleItem.getTimezone());
        dateText.setText(String.format("%s\n%s - %s", date, startTime, endTime));
        locationText.setText(scheduleItem.getLocation());

        ScheduleAttendee participant = null;
        for (ScheduleAttendee attendee : scheduleItem.getAttendees()) {
            if (!attendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                participant = attendee;
                break;
            }
        }
        if (participant != null) {
            participantName.setText(participant.getName());
            if (!TextUtils.isEmpty(participant.getPictureUrl())) {
                GlideUtils.loadImage(participantImage, participant.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
            } else {
                GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
            // The headline comes from the loaded user rather than the attendee, so it stays as it
            // was when no user has been loaded.
            if (user != null) {
                participantInfo.setText(user.getHeadline());
            }
        }

        setStatusTextOffline();
    }

    private void setStatusTextOffline() {

        // The requestor flag comes from the item itself, whereas setStatusText derives it by
        // comparing ids.
        boolean isRequestor = scheduleItem.isRequestor();

        // Status strings match in any case: accepted → scheduled, pending → awaiting response for
        // the requestor or pending for the other side, declined → declined, and anything else →
        // awaiting response.
        if (scheduleItem.getStatus().equalsIgnoreCase("accepted")) {
            statusText.setText(App.data.getTranslation().meetingsScheduled);
        } else if (scheduleItem.getStatus().equalsIgnoreCase("pending")) {
            statusText.setText(isRequestor ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        } else if (scheduleItem.getStatus().equalsIgnoreCase("declined")) {
            statusText.setText(App.data.getTranslation().meetingsDeclined);
        } else {
            statusText.setText(App.data.getTranslation().awaitingResponseText);
        }
    }

    private void setStatusText() {
        // Example: with requestor 5 and current user 5, a pending meeting reads as awaiting
        // response; with current user 9 the same meeting reads as pending.
        boolean isRequestor = meeting.getRequestorId() == App.getCurrentUserId();

        if (meeting.getStatus().equalsIgnoreCase("accepted")) {
            statusText.setText(App.data.getTranslation().meetingsScheduled);
        } else if (meeting.getStatus().equalsIgnoreCase("pending")) {
            statusText.setText(isRequestor ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        } else if (meeting.getStatus().equalsIgnoreCase("declined")) {
            statusText.setText(App.data.getTranslation().meetingsDeclined);
        } else {
            statusText.setText(App.data.getTranslation().awaitingResponseText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return to the screen so changes made elsewhere show up; before anything
        // loads this draws the null-meeting state.
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        // Guarded because the receiver may never have been created and the activity may already be
        // detached.
        if (LOCALBROADCAST_REFRESH_MEETINGS != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        }
        super.onDestroyView();
    }

    /**
     * Offline, this draws the offline view and stops. Otherwise it loads the other party: if the
     * signed-in user is the requestor it fetches the recipient, else the requestor. Example:
     * requestor 5, recipient 9, me 5 → user 9; me 9 → user 5. Failed or unsuccessful responses are
     * dropped silently.
     */
    private void getData() {
        Log.e(TAG, "MEETING getData()");

        if (!NetworkUtils.isOnline(getContext())) {
            refreshUIoffline();
            return;
        }

        if (meeting != null && App.getInstance().getSignedInUser() != null) {

            int requestorId = App.getInstance().getSignedInUser().getId() == meeting.getRequestorId() ? meeting.getRecipientId() : meeting.getRequestorId();

            RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), requestorId).enqueue(new Callback<BaseThingModel>() {
                @Override
                public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    user = response.body().data;

                    // The supplier lookup starts first; refreshUI then redraws with the user now,
                    // and again when the supplier arrives.
                    getSupplierInfo();
                    refreshUI();
                }

                @Override
                public void onFailure(Call<BaseThingModel> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Finds the workshop supplier: the organizer's first relationship and first relation give a
     * thing id, and the attendee with that id becomes meetingSupplier. Example: a relation to
     * thing 42 selects the attendee whose id is "42". Without relations the id stays -1, which
     * matches only an attendee whose id is "-1".
     */
    private void getSupplierInfo() {
        if (App.data.getContainer() == null) {
            return;
        }

        int supplierUserId = meeting.getOrganizerId();

        RetrofitApi.getInstance().getApiInterface().getUser(App.data.getContainer().getId(), supplierUserId).enqueue(new Callback<BaseThingModel>() {
            @Override
            public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                User organizer = response.body().data;

                int supplierThingId = -1;
                Relationship relationship;
                if (organizer.getRelationships() != null && !organizer.getRelationships().isEmpty()) {
                    relationship = organizer.getRelationships().get(0);
                    if (relationship.getRelations() != null && !relationship.getRelations().isEmpty()) {
                        Relation relation = relationship.getRelations().get(0);
                        supplierThingId = relation.getToThingId();
                    }
                }

                for (ScheduleAttendee attendee : meeting.getAttendees()) {
                    if (attendee.getId().equals(String.valueOf(supplierThingId))) {
                        meetingSupplier = attendee;
                        break;
                    }
                }
                refreshUI();
            }

            @Override
            public void onFailure(Call<BaseThingModel> call, Throwable t) {
            }
        });
    }

    /**
     * Needs both ids; it fetches every meeting of the thing and keeps the one whose meeting id
     * matches. If none matches, meeting stays null, refreshUI shows the empty state and getData
     * does nothing after its online check.
     */
    private void getMeeting() {
        Log.e(TAG, "MEETING getMeeting()");

        if (!NetworkUtils.isOnline(getContext())) {
            refreshUIoffline();
            return;
        }

        if (meetingId != null && meetingThingId != null) {

            RetrofitApi.getInstance().getApiInterface().getMeetingWithUser(Long.parseLong(meetingThingId)).enqueue(new Callback<BaseArrayModel<Meeting>>() {
                @Override
                public void onResponse(Call<BaseArrayModel<Meeting>> call, Response<BaseArrayModel<Meeting>> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }

                    for (Meeting m : response.body().data) {
                        if (m.getMeetingId() == Integer.parseInt(meetingId)) {
                            meeting = m;
                            break;
                        }
                    }

                    refreshUI();
                    // The only call to openRatingDialogIfNeeded, so the automatic rating dialog
                    // opens only on this id-based loading path.
                    openRatingDialogIfNeeded();
                    getData();
                }

                @Override
                public void onFailure(Call<BaseArrayModel<Meeting>> call, Throwable t) {
                }
            });
        }
    }

    private void onAcceptClick(View view) {
        // Ended meetings are refused locally with the unavailable-action message and no request is
        // sent; a 400 from the server produces the same message.
        if (meeting.hasEnded()){
            MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
        } else {

            RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("accepted")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                    if (!response.isSuccessful()){
                        if (response.code()== 400){
                            MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
                        }
                        return;
                    }

                    // Returns the remaining count of meetings that need action; the menu indicator
                    // stays on while any remain.
                    int actionNeeded = App.getInstance().getSignedInUser().setActionNeededMeetingsMinusOne();
                    if (actionNeeded > 0) {
                        MenuFragment.toggleMeetingIndicator(true);
                    } else {
                        MenuFragment.toggleMeetingIndicator(false);
                    }

                    // The status is updated locally so the redraw hides accept at once, without
                    // waiting for the broadcast-driven reload.
                    meeting.setStatus("accepted");
                    refreshUI();
                    // This broadcast also reaches this fragment's own receiver, so reloadMeeting
                    // runs and may replace meeting with the server copy.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
                }

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                    refreshUI();
                }
            });
        }
    }

    private void onRescheduleClick(View view) {
        // The fragment and bundle are made up front and filled in the callback; the screen opens
        // only after the other party loads. It gets the user record, a reschedule flag and the
        // meeting id.
        final CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
        final Bundle args = new Bundle();

        // The other party is chosen by comparing with the recipient here, the reverse of getData's
        // comparison; both give the same person when the signed-in user is one of the two parties.
        int recipientId = App.getInstance().getSignedInUser().getId() == meeting.getRecipientId() ? meeting.getRequestorId() : meeting.getRecipientId();
        RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), recipientId).enqueue(new Callback<BaseThingModel>() {
            @Override
            public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                args.putSerializable("user", response.body().data);
                args.putBoolean("reschedule", true);
                args.putInt("meeting_id", meeting.getMeetingId());

                MainFragmentActivity.getInstance().addFragment(createMeetingFragment, args, CreateMeetingFragment.class.getName(), "Right", "Right");
                refreshUI();
            }

            @Override
            public void onFailure(Call<BaseThingModel> call, Throwable t) {
                Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                // Only a no-internet failure posts a connectivity event with the translated
                // connection error; other failures are just logged.
                if (t instanceof NoInternetException) {
                    EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
                }

                refreshUI();
            }
        });

    }

    private void onCancelClick(final View view) {
        // Current user is requestor
        if (App.getInstance().getSignedInUser().getId() == meeting.getRequestorId()) {
            RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                    refreshUI();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
                    onBackClicked(null);
                }

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                    refreshUI();
                }
            });
        }
        // Current user is recipient
        else if (App.getInstance().getSignedInUser().getId() == meeting.getRecipientId()) {
            RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                    refreshUI();
                    if (!response.isSuccessful()) {
                        return;
                    }

                    int actionNeeded = App.getInstance().getSignedInUser().setActionNeededMeetingsMinusOne();
                    if (actionNeeded > 0) {
                        MenuFragment.toggleMeetingIndicator(true);
                    } else {
                        MenuFragment.toggleMeetingIndicator(false);
                    }

                    refreshUI();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
                    onBackClicked(null);

                }

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                    refreshUI();
                }
            });
        }


    }

    @Override
    protected void bindView(View v) {
        toolbarTitle = v.findViewById(R.id.toolbar_title);

        commentContainer = v.findViewById(R.id.comment_container);
        commentText = v.findViewById(R.id.comment);
        dateText = v.findViewById(R.id.date);
        timeText = v.findViewById(R.id.time);
        locationText = v.findViewById(R.id.location);
        statusText = v.findViewById(R.id.status);
        participantsTitle = v.findViewById(R.id.participants_title);
        organizerTitle = v.findViewById(R.id.organizer_title);

        acceptButton = v.findViewById(R.id.meeting_accept_button);
        rescheduleButton = v.findViewById(R.id.meeting_reschedule_button);
        cancelButton = v.findViewById(R.id.meeting_cancel_button);

        participantName = v.findViewById(R.id.participant_name);
        participantInfo = v.findViewById(R.id.participant_info);
        participantImage = v.findViewById(R.id.participant_image);
        buttonsContainer = v.findViewById(R.id.buttons_container);

        sendStatusIcon = v.findViewById(R.id.send_status_icon);
        sendStatusText = v.findViewById(R.id.send_status_text);
        statusIcon = v.findViewById(R.id.status_icon);
        messageIcon = v.findViewById(R.id.comment_icon);
        dateIcon = v.findViewById(R.id.date_icon);
        locationIcon = v.findViewById(R.id.location_icon);
        locationIconArrow = v.findViewById(R.id.location_icon_arrow);
        bottomButtonsContainer = v.findViewById(R.id.bottom_buttons_container);
        workshopInfoContainer = v.findViewById(R.id.workshop_info_container);
        workshopTitle = v.findViewById(R.id.workshop_title);
        workshopSubtitle = v.findViewById(R.id.workshop_subtitle);

        participantsRecyclerView = v.findViewById(R.id.participants_list);
        participantsTitleContainer = v.findViewById(R.id.participants_title_container);
        organizerContainer = v.findViewById(R.id.participant_container);
        organizerTitleSeparator = v.findViewById(R.id.organizer_title_separator);

        View backButton = v.findViewById(R.id.back_button);
        View locationContainer = v.findViewById(R.id.location_container);

        virtualMeetingNotAvailableContainer = v.findViewById(R.id.virtual_meeting_not_available_container);
        virtualMeetingNotAvailableTopText = v.findViewById(R.id.virtual_meeting_not_available_top_text);
        virtualMeetingNotAvailableBottomText = v.findViewById(R.id.virtual_meeting_not_available_bottom_text);

        virtualMeetingContainer = v.findViewById(R.id.virtual_meeting_container);
        virtualMeetingText = v.findViewById(R.id.virtual_meeting_text);
        virtualMeetingProgress = v.findViewById(R.id.virtual_meeting_progress);
        localDateTimezone = v.findViewById(R.id.local_date_timezone);
        remoteTimezoneDate = v.findViewById(R.id.remote_timezone_date);

        virtualMeetingContainer.setOnClickListener((view) -> onVirtualMeetingStartClick());
        acceptButton.setOnClickListener((view) -> onAcceptClick(view));
        rescheduleButton.setOnClickListener((view) -> onRescheduleClick(view));
        cancelButton.setOnClickListener((view) -> onCancelClick(view));
        backButton.setOnClickListener((view) -> onBackClicked(view));
        locationContainer.setOnClickListener((view) -> onLocationClick());
        organizerContainer.setOnClickListener((view) -> onParticipantClick(view));
    }

    private void onBackClicked(final View view) {
        // Delegates to the activity's back handling; the decline callbacks call it too, passing
        // null.
        MainFragmentActivity.getInstance().onBackPressed();
    }
    // end Listeners region

    private void setupExternalLocation(Meeting meeting) {
        Container container = App.data.getContainer();
        boolean isFloorMap = container != null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId());
        boolean isExternalLocation = !TextUtils.isEmpty(meeting.getExternalLocationID());

        if (meeting.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(meeting.getExternalLocationID())) {
                locationIconArrow.setVisibility(View.VISIBLE);
            } else {
                if (Properties.getInstance().isFloorPlansEnabled() && isFloorMap && isExternalLocation) {
                    locationIconArrow.setVisibility(View.VISIBLE);
                } else {
                    locationIconArrow.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            locationIconArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A network URL opens as a link. Any other id opens the floor plan only when the same three
     * floor-plan conditions hold; otherwise the tap does nothing.
     */
    private void onLocationClick() {
        if (meeting == null) {
            return;
        }

        Container container = App.data.getContainer();
        boolean isFloorMap = container != null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId());
        boolean isExternalLocation = !TextUtils.isEmpty(meeting.getExternalLocationID());

        if (meeting.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(meeting.getExternalLocationID())) {
                Utils.handleLinkClicks(meeting.getExternalLocationID(), meeting.getLocation(), TAG);
            } else {
                if (Properties.getInstance().isFloorPlansEnabled() && isFloorMap && isExternalLocation) {
                    openFloorPlan(meeting.getExternalLocationID());
                }
            }
        }
    }

    private void openFloorPlan(String externalLocationID) {
        FloorplanActivity.showMapActivity(getActivity(), externalLocationID);
    }

    private void onParticipantClick(View view) {
        if (meeting == null) {
            return;
        }
        // Opens the profile of the other party: the requestor when the signed-in user is the
        // recipient, otherwise the recipient.
        MainFragmentActivity.showProfileDialog((App.getInstance().getSignedInUser().getId() == meeting.getRecipientId()) ? meeting.getRequestorId() : meeting.getRecipientId(), null, null, false, null, null, true, false);
    }

    /**
     * Reloads the meetings shared with the loaded counterpart and takes the first one that is not
     * declined. If the response is empty or every meeting is declined, the current meeting is
     * kept.
     */
    private void reloadMeeting() {
        Log.e(TAG, "MEETING reloadMeeting()");

        if (meeting == null || user == null || App.getInstance().getSignedInUser() == null) {
            return;
        }

        int requestorId = App.getInstance().getSignedInUser().getId() == meeting.getRecipientId() ? meeting.getRequestorId() : meeting.getRecipientId();
        RetrofitApi.getInstance().getApiInterface().getMeetingWithUser(user.getId().intValue()).enqueue(new Callback<BaseArrayModel<Meeting>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Meeting>> call, Response<BaseArrayModel<Meeting>> response) {
                if (response.body() == null || response.body().data == null || response.body().data.size() <= 0) {
                    return;
                }
                for (Meeting r : response.body().data) {
                    if (!r.getStatus().equalsIgnoreCase("declined")) {
                        meeting = r;
                        break;
                    }
                }
                refreshUI();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Meeting>> call, Throwable t) {
            }
        });
    }

    /**
     * The second flag is set after opening, so repeated loads never reopen the dialog.
     */
    private void openRatingDialogIfNeeded() {
        if (this.shouldOpenRatingImmediately && !this.isRatingAlreadyOpenedAfterStart) {
            ratingButtonsContainer.openExtendedFeedbackDialog();
            this.isRatingAlreadyOpenedAfterStart = true;
        }
    }

    @Subscribe
    public void onRatingSent(RatingSavedEvent event) {
        // The current user's attendee gets the rating locally first, so the screen reflects it
        // before reloadMeeting returns.
        for (ScheduleAttendee attendee : meeting.getAttendees()) {
            if (attendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                attendee.setFeedback(event.getRating());
                break;
            }
        }
        reloadMeeting();
    }

    /**
     * Compares the current user with the supplier attendee's id rather than the meeting's
     * organizer id, so it is false until getSupplierInfo has matched a supplier.
     */
    private boolean isCurrentUserOrganizer() {
        if (meeting == null || meetingSupplier == null) {
            return false;
        }
        return String.valueOf(App.getCurrentUserId()).equals(meetingSupplier.getId());
    }

    /**
     * setData stores the given list reference without copying it, so callers must call
     * notifyDataSetChanged afterwards, as refreshUI does.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsViewHolder> {

        private List<ScheduleAttendee> attendees = new ArrayList<>();

        @Override
        public ParticipantsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_meeting_participant, parent, false);
            return new ParticipantsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ParticipantsViewHolder holder, int position) {
            holder.setData(attendees.get(position));
        }

        @Override
        public int getItemCount() {
            return attendees.size();
        }

        public void setData(List<ScheduleAttendee> data) {
            attendees = data;
        }

    }

    /**
     * Static so it holds no reference to the fragment; a tap opens a profile for the bound
     * attendee, so setData must have run before any click.
     */
    static class ParticipantsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView info;
        ImageView image;
        private ScheduleAttendee attendee;

        public ParticipantsViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            FontContainer.setFont(App.latoRegular, name, info);
            itemView.setOnClickListener(this);
        }

        protected void bindView(View view) {
            name = view.findViewById(R.id.item_participant_name);
            info = view.findViewById(R.id.item_participant_info);
            image = view.findViewById(R.id.item_participant_image);
        }

        private void setData(ScheduleAttendee attendee) {
            this.attendee = attendee;

            name.setText(attendee.getName());
            if (!TextUtils.isEmpty(attendee.getPictureUrl())) {
                GlideUtils.loadImage(image, attendee.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
            } else {
                GlideUtils.loadImage(image, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
            info.setText(attendee.getHeadline());
        }

        @Override
        public void onClick(View view) {
            // Attendee ids are strings; Long.parseLong throws NumberFormatException for a
            // non-numeric id.
            MainFragmentActivity.showSimpleProfileDialogFromRight(Long.parseLong(attendee.getId()));
        }
    }

}
