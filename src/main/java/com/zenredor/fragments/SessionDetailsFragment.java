/*
 * Shows the details screen for one event session and keeps it in sync with the server and with
 * schedule changes. Arguments supply a session id and, optionally, a ready session or schedule
 * item, so refreshUI can draw something before getData's network reply arrives. Each refresh
 * (reply, sponsor load, add or remove event) stores new data in the fields and then calls
 * refreshUI, which redraws every section from the current session, scheduleItem and sponsor.
 * Schedule changes go out through EventProgramEndpoint, and their outcomes come back as EventBus
 * events handled by the @Subscribe methods.
 */
package com.zenredor.fragments;

import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.session.SessionSponsorLoadedEvent;
import com.zenredor.menu.meetings.RatingButtonsContainer;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.EventProgramItemTag;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.zenredor.util.retrofit.models.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionDetailsFragment extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle keys read by retrieveData; each one is optional and is only read when present.
     */
    public static final String ARGS_SESSION_ID = "ARGS_SESSION_ID";
    public static final String ARGS_SESSION = "ARGS_SESSION";
    public static final String ARGS_SCHEDULE_ITEM = "ARGS_SCHEDULE_ITEM";

    /**
     * Id sent to the session details, sponsor and schedule endpoints; it stays null if the bundle
     * lacks ARGS_SESSION_ID.
     */
    private String sessionId;
    /**
     * Full session model; getData replaces it, and the add and remove handlers change its
     * attending flag and participant count in place.
     */
    private EventProgramItem session;
    /**
     * Fallback shown by refreshUI only while session is null, with the user treated as attending.
     */
    private ScheduleItem scheduleItem;

    private ScrollView scrollView;
    private TextView title;
    private TextView time;
    private TextView date;
    private TextView location;
    private TextView description;
    private TextView descriptionShowMore;
    private TextView participantsTitle;
    private TextView trackName;
    private View trackIcon;
    private ImageView timeIcon;
    private ImageView locationIcon;

    private ImageView arrowIcon;
    private ViewGroup tagsContainer;
    private ViewGroup speakersContainer;
    private ViewGroup speakersPanel;
    private Button addToScheduleButton;
    private Button removeFromScheduleButton;
    private ProgressBar progress;
    private View titleDivider;
    private View placesLeftContainer;
    private TextView placesLeftIconText;
    private TextView placesLeftText;
    private ViewGroup trackContainer;
    private View descriptionContainer;
    private View websiteContainer;
    private ImageView websiteIcon;
    private TextView websiteText;
    private ImageView locationIconArrow;
    private TextView localDateTimezone;
    private TextView remoteTimezoneDate;
    private TextView liveVideoButtonText;
    private View liveVideoButton;
    private View downloadableContentContainer;
    private ImageView downloadableContentIcon;
    private TextView downloadableContentText;
    private View waveSessionContainer;
    private TextView waveDisclaimerText;
    private View sessionSponsorContainer;
    private TextView sessionSponsorLabel;
    private TextView sessionSponsorName;
    private ImageView sessionSponsorLogo;
    private View placesLeftDisclaimerContainer;
    private TextView placesLeftDisclaimerText;
    private RatingButtonsContainer ratingButtonsContainer;
    private TextView toolbarTitle;

    private SimpleDateFormat startDateFormat = new SimpleDateFormat("EEEE MMMM, dd'th'\nHH:mm - ");
    private SimpleDateFormat endDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Stays null until onSponsorLoaded stores one, and while null updateForSponsor hides the
     * sponsor block.
     */
    private GenericModel sponsor = null;

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_session_details;
    }

    @Override
    public void initResources(View rootView) {
        // Uses toolbarTitle and other views assigned in bindView, so bindView must have run before
        // this method.
        toolbarTitle.setText(App.data.getTranslation().sessionScreenTitle);
        FontContainer.setFont(App.latoBold, title, participantsTitle, descriptionShowMore);
        FontContainer.setFont(App.latoRegular, location, time, description, trackName, date, localDateTimezone, downloadableContentText);
        FontContainer.setFont(App.latoitalic, remoteTimezoneDate);

        // Created before refreshUI because refreshUI calls setSession on it whenever a session is
        // present.
        ratingButtonsContainer = new RatingButtonsContainer(rootView);

        // Draws the session or schedule item from the bundle at once; getData then fetches fresh
        // data and redraws when its reply arrives.
        refreshUI();
        getData();

        removeFromScheduleButton.setText(App.data.getTranslation().sessionScreenRemoveFromSchedule);
        addToScheduleButton.setText(App.data.getTranslation().sessionScreenAddToSchedule);
        participantsTitle.setText(App.data.getTranslation().sessionScreenSpeakers);
        descriptionShowMore.setText(App.data.getTranslation().sessionScreenShowMore);
        placesLeftText.setText(App.data.getTranslation().sessionDetailsPlacesAvailable);
        downloadableContentText.setText(App.data.getTranslation().getSessionContent);
        waveDisclaimerText.setText(App.data.getTranslation().waveSessionWarningUnavailableOnMobile);
        sessionSponsorLabel.setText(App.data.getTranslation().sessionSponsor);
        placesLeftDisclaimerText.setText(App.data.getTranslation().noMorePlacesAvailableSessionWarningMessageOnMobile);
    }

    @Override
    protected void retrieveData(Bundle retrievedData) {
        if (retrievedData.containsKey(ARGS_SESSION_ID)) {
            sessionId = retrievedData.getString(ARGS_SESSION_ID);
        }
        if (retrievedData.containsKey(ARGS_SESSION)) {
            session = retrievedData.getParcelable(ARGS_SESSION);
        }
        if (retrievedData.containsKey(ARGS_SCHEDULE_ITEM)) {
            scheduleItem = retrievedData.getParcelable(ARGS_SCHEDULE_ITEM);
        }
    }

    /**
     * Loads the session asynchronously. On success it replaces session, redraws, and then asks for
     * the sponsor, whose result arrives later through onSponsorLoaded.
     */
    public void getData() {
        RetrofitApi.getInstance().getApiInterface().getSessionDetails(sessionId).enqueue(new Callback<BaseModel<EventProgramItem>>() {
            @Override
            public void onResponse(Call<BaseModel<EventProgramItem>> call, Response<BaseModel<EventProgramItem>> response) {
                if (response.isSuccessful()) {
                    // Only successful responses reach here; an unsuccessful HTTP status leaves the
                    // current session and screen unchanged.
                    session = response.body().data;
                    refreshUI();
                    EventProgramEndpoint.getSessionSponsor(sessionId);
                }
            }

            @Override
            public void onFailure(Call<BaseModel<EventProgramItem>> call, Throwable t) {
                // A missing connection is not reported, and every other failure goes to
                // showAndLogError.
                if (!(t instanceof NoInternetException)) {
                    showAndLogError(t);
                }
            }
        });
    }

    @Subscribe
    public void onSponsorLoaded(SessionSponsorLoadedEvent event) {
        sponsor = event.getSponsor();
        refreshUI();
    }

    @Override
    public void onRefresh() {
        getData();
    }

    /**
     * Redraws every section from session, falling back to scheduleItem. Because it can run many
     * times, each section sets its own visibility both ways and clears container rows before
     * adding them again. It returns early when detached, and also when there is no context or
     * session and no scheduleItem.
     */
    private void refreshUI() {

        if (isDetached()) {
            return;
        }

        Context context = getContext();

        String sessionTitle;
        String sessionLocation;
        String sessionDescription;
        boolean isAttending;
        String sessionTrackName;

        // A missing context is also sent down the fallback path, so a schedule item can fill the
        // basic texts, and with no schedule item nothing is drawn.
        if (context == null || session == null) {
            if (scheduleItem != null) {

                sessionTitle = scheduleItem.getTitle();
                sessionLocation = scheduleItem.getLocation();
                sessionDescription = "";
                // With only a schedule item the user is taken as attending, so the remove button
                // shows and the add button stays hidden.
                isAttending = true;
                sessionTrackName = "";
            } else {
                return;
            }

        } else {

            // Colors come from the session's track and are only applied when a full session
            // exists.
            setupNormalColors();

            sessionTitle = session.getName();
            sessionLocation = session.getSessionLocation();
            sessionDescription = session.getDescription();
            isAttending = session.isAttending();
            sessionTrackName = session.getSessionTrackName();

            ratingButtonsContainer.setSession(session);

            try {

                // Start and end come in seconds and are turned into milliseconds for Date; for
                // example 3600 becomes 3,600,000 ms.
                Date sessionDateStart = new Date(session.getDateStart() * 1000L);
                Date sessionDateEnd = new Date(session.getDateEnd() * 1000L);

                if (!TextUtils.isEmpty(session.getTimezone())) {
                    endDateFormat.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
                    startDateFormat.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
                }

                String startTimeLocal = NewDateUtils.getInstance()
                        .formatTime(session.getDateStart(), TimeZone.getDefault().getID());
                String startTimeRemote = NewDateUtils.getInstance()
                        .formatTime(session.getDateStart(), session.getTimezone());

                String endTimeLocal = NewDateUtils.getInstance()
                        .formatTime(session.getDateEnd(), TimeZone.getDefault().getID());
                String endTimeRemote = NewDateUtils.getInstance()
                        .formatTime(session.getDateEnd(), session.getTimezone());

                date.setText(getFormattedDate(sessionDateStart));

                // Two zones are shown only when the local-time setting is on and the event zone
                // differs from the device zone. The main line then uses device time, labelled with
                // the device zone id, and a second line gives the event-zone times with the
                // translated suffix.
                if (App.shouldShowMeetingTimeInLocalTimezone() && !App.isSameTimezoneAsLocal(session.getTimezone())) {
                    time.setText(startTimeLocal + " - " + endTimeLocal);
                    localDateTimezone.setText(TimeZone.getDefault().getID());
                    localDateTimezone.setVisibility(View.VISIBLE);
                    remoteTimezoneDate.setVisibility(View.VISIBLE);

                    String eventTimeZoneTime = String.format("%s - %s %s",
                            startTimeRemote,
                            endTimeRemote,
                            App.data.getTranslation().inEventTimezoneSuffix);
                    remoteTimezoneDate.setText(eventTimeZoneTime);
                } else {
                    time.setText(startTimeRemote + " - " + endTimeRemote);
                    localDateTimezone.setVisibility(View.GONE);
                    remoteTimezoneDate.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                // Any failure while formatting the dates leaves this placeholder in the time line
                // and skips the timezone labels.
                time.setText("{Error processing date}");
            }
        }

        title.setText(sessionTitle);
        location.setText(sessionLocation);
        trackName.setText(sessionTrackName);

        if (TextUtils.isEmpty(sessionTrackName)) {
            trackContainer.setVisibility(View.GONE);
        } else {
            trackContainer.setVisibility(View.VISIBLE);
        }

        // Both schedule buttons and the progress bar are reset before one button is shown again,
        // so a finished add or remove leaves no spinner and no leftover button.
        addToScheduleButton.setVisibility(View.GONE);
        removeFromScheduleButton.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        addToScheduleButton.setEnabled(true);
        removeFromScheduleButton.setEnabled(true);

        // Exactly one of the two schedule buttons is visible after this, chosen by the attending
        // flag.
        if (isAttending) {
            removeFromScheduleButton.setVisibility(View.VISIBLE);
        } else {
            addToScheduleButton.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(sessionDescription)) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            // Only reached with a non-empty description, which the fallback path never supplies,
            // so session is set here.
            description.setText(session.getDescription());
        }

        // Stops after the basic texts when there is no context, because the sections below use
        // resources and an inflater.
        if (getContext() == null) {
            return;
        }

        if (session != null) {

            // A boolean resource turns the places-left display on or off. A null maximum hides
            // both the count and the disclaimer, and a maximum of zero or less leaves both as they
            // already were.
            if (getResources().getBoolean(R.bool.show_session_places_count)) {
                if (session.getMaxParticipants() == null) {
                    placesLeftContainer.setVisibility(View.GONE);
                    placesLeftDisclaimerContainer.setVisibility(View.GONE);
                } else if (session.getMaxParticipants() > 0) {
                    int placesLeft = getPlacesLeft();
                    if (placesLeft > 0) {
                        placesLeftContainer.setVisibility(View.VISIBLE);
                        // Large counts are capped for the badge: 150 places left shows as 99+,
                        // while 42 shows as 42.
                        placesLeftIconText.setText(placesLeft > 99 ? "99+" : String.valueOf(placesLeft));
                        placesLeftDisclaimerContainer.setVisibility(View.GONE);
                    } else if (placesLeft == 0) {
                        // No more places available
                        placesLeftDisclaimerContainer.setVisibility(View.VISIBLE);
                        placesLeftContainer.setVisibility(View.GONE);
                        // A full session greys out and disables the add button; setupNormalColors
                        // resets its color on the next refresh with a session.
                        addToScheduleButton.setTextColor(Color.GRAY);
                        addToScheduleButton.setEnabled(false);
                    } else {
                        // Unknown count: neither the count nor the disclaimer shows.
                        placesLeftContainer.setVisibility(View.GONE);
                        placesLeftDisclaimerContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                placesLeftContainer.setVisibility(View.GONE);
                placesLeftDisclaimerContainer.setVisibility(View.GONE);
            }


            // The website row is only made visible here; a later empty URL does not hide it again.
            if (!TextUtils.isEmpty(session.getWebsiteUrl())) {
                websiteContainer.setVisibility(View.VISIBLE);
                websiteText.setText(session.getWebsiteUrl());
            }

            setupExternalLocation(session);

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Tag rows are cleared first so repeated refreshes do not stack duplicate rows.
            tagsContainer.removeAllViews();
            if (session.getTags() != null) {
                for (EventProgramItemTag tag : session.getTags()) {

                    View tagRow = layoutInflater.inflate(R.layout.item_session_tag, null);
                    TextView tagTitle = tagRow.findViewById(R.id.tag_title);
                    TextView tagText = tagRow.findViewById(R.id.tag_text);

                    tagTitle.setText(tag.getTagKey());
                    tagText.setText(tag.getTag());

                    tagsContainer.addView(tagRow);

                    FontContainer.setFont(App.latoBold, tagTitle);
                    FontContainer.setFont(App.latoRegular, tagText);
                }
            }

            updateContentButton();
            updateLiveStreamButton();

            // Computed once and reused to tint each speaker row's arrow.
            int trackColor = UIUtils.getTrackColor(session);
            // Cleared for the same reason as the tags, and its child count then decides whether
            // the speakers panel shows.
            speakersContainer.removeAllViews();

            if (session.getSpeakers() != null) {

                for (final User user : session.getSpeakers()) {

                    View row = layoutInflater.inflate(R.layout.item_session_speakers, null);
                    TextView name = row.findViewById(R.id.name);
                    TextView info = row.findViewById(R.id.info);
                    ImageView image = row.findViewById(R.id.image);
                    ImageView arrow_icon = row.findViewById(R.id.arrow_icon);
                    UIUtils.setImageTint(arrow_icon, trackColor);
                    name.setText(user.getName());
                    info.setText(user.getHeadline());

                    // Speakers with a picture URL get a round-cornered photo, and the rest get the
                    // placeholder drawable with no transform.
                    if (!TextUtils.isEmpty(user.getPictureUrl())) {

                        GlideUtils.loadImage(image, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                    } else {

                        GlideUtils.loadImage(image, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                    }

                    FontContainer.setFont(App.latoRegular, name, info);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each row's listener captures its own speaker, so tapping opens that
                            // speaker's profile by id.
                            MainFragmentActivity.showSimpleProfileDialogFromRight(user.getId());
                        }
                    });
                    speakersContainer.addView(row);
                }
            }
            speakersPanel.setVisibility(speakersContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        }

        // Line count is only known after layout, so the check waits 100 ms. Descriptions longer
        // than three lines are cut to three with an ellipsis and the show-more link appears;
        // onShowMoreClicked reverses this.
        description.postDelayed(new Runnable() {
            @Override
            public void run() {
                int lines = description.getLineCount();

                if (lines > 3) {
                    descriptionShowMore.setVisibility(View.VISIBLE);
                    description.setMaxLines(3);
                    description.setEllipsize(TextUtils.TruncateAt.END);
                    Log.e("SHOWMORE!", "lines=" + lines);
                }
            }
        }, 100);

        // Both run on the fallback path too. The wave check returns at once without a session, and
        // the sponsor block only depends on sponsor.
        updateForWaveSessionIfNeeded();
        updateForSponsor();
    }

    /**
     * Returns -1 when the maximum or the current count is unknown, and otherwise the free places,
     * floored at zero. For example, a maximum of 50 with 53 participants gives 0 rather than -3.
     */
    private int getPlacesLeft() {
        if (session.getMaxParticipants() == null || session.getParticipantsCount() == null) {
            return -1;
        }
        return Math.max(0, session.getMaxParticipants() - session. getParticipantsCount());
    }

    /**
     * Hides the block while no sponsor is loaded, and otherwise shows its title in the track color
     * and loads its logo with no transform.
     */
    private void updateForSponsor() {
        if (sponsor == null) {
            sessionSponsorContainer.setVisibility(View.GONE);
            return;
        }
        sessionSponsorContainer.setVisibility(View.VISIBLE);

        int trackColor = UIUtils.getTrackColor(session);

        sessionSponsorName.setText(sponsor.getTitle());
        sessionSponsorName.setTextColor(trackColor);
        GlideUtils.loadImage(sessionSponsorLogo, sponsor.getImage(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
    }

    private void onSponsorClicked() {
        if (sponsor != null) {
            // Opens the profile of the sponsor's linked user id, and does nothing before a sponsor
            // has loaded.
            MainFragmentActivity.showProfileDialog(sponsor.getmUserId());
        }
    }

    /**
     * Shows the wave disclaimer only for sessions flagged as wave sessions, and leaves it
     * untouched when there is no session.
     */
    private void updateForWaveSessionIfNeeded() {

        if (session == null) {
            return;
        }

        if (session.isWaveSession()) {
            waveSessionContainer.setVisibility(View.VISIBLE);
        } else {
            waveSessionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tints icons and accent texts with the track color, then sets secondary labels to charcoal
     * grey. websiteText is set twice, so it ends up grey.
     */
    private void setupNormalColors() {

        int trackColor = UIUtils.getTrackColor(session);
        int grayColor = getResources().getColor(R.color.charcoal_grey);

        UIUtils.setBackgroundDrawableTint(trackIcon, trackColor);
        UIUtils.setImageTint(timeIcon, trackColor);
        UIUtils.setImageTint(locationIcon, trackColor);
        UIUtils.setImageTint(arrowIcon, trackColor);
        UIUtils.setImageTint(websiteIcon, trackColor);
        UIUtils.setImageTint(locationIconArrow, trackColor);
        UIUtils.setImageTint(downloadableContentIcon, trackColor);

        participantsTitle.setTextColor(trackColor);
        descriptionShowMore.setTextColor(trackColor);
        placesLeftIconText.setTextColor(trackColor);
        websiteText.setTextColor(trackColor);
        addToScheduleButton.setTextColor(trackColor);
        removeFromScheduleButton.setTextColor(trackColor);
        downloadableContentText.setTextColor(trackColor);

        UIUtils.setBackgroundDrawableTint(placesLeftIconText, trackColor);
        UIUtils.setProgressBackgroundGlobalTintAPI21(progress, trackColor);
        UIUtils.setListTint(scrollView, trackColor);

        websiteText.setTextColor(grayColor);
        trackName.setTextColor(grayColor);
        this.location.setTextColor(grayColor);
        this.time.setTextColor(grayColor);
        this.placesLeftText.setTextColor(grayColor);
        this.date.setTextColor(grayColor);
    }

    /**
     * Lightens the track color by 0.2 for icons and accents, turns labels grey, and disables both
     * schedule buttons.
     */
    private void setupDisabledColors() {

        int trackColor = UIUtils.getTrackColor(session);
        int newColor = UIUtils.lighten(trackColor, 0.2);

        UIUtils.setBackgroundDrawableTint(trackIcon, newColor);
        UIUtils.setImageTint(timeIcon, newColor);
        UIUtils.setImageTint(locationIcon, newColor);
        UIUtils.setImageTint(arrowIcon, newColor);
        UIUtils.setImageTint(websiteIcon, newColor);
        UIUtils.setImageTint(locationIconArrow, newColor);
        UIUtils.setImageTint(downloadableContentIcon, newColor);

        descriptionShowMore.setTextColor(newColor);
        placesLeftIconText.setTextColor(newColor);
        websiteText.setTextColor(newColor);
        addToScheduleButton.setTextColor(Color.GRAY);
        addToScheduleButton.setEnabled(false);
        removeFromScheduleButton.setEnabled(false);
        downloadableContentText.setTextColor(newColor);

        UIUtils.setBackgroundDrawableTint(placesLeftIconText, newColor);
        UIUtils.setProgressBackgroundGlobalTintAPI21(progress, newColor);
        UIUtils.setListTint(scrollView, newColor);

        participantsTitle.setTextColor(Color.GRAY);
        websiteText.setTextColor(Color.GRAY);
        trackName.setTextColor(Color.GRAY);
        this.location.setTextColor(Color.GRAY);
        this.time.setTextColor(Color.GRAY);
        this.placesLeftText.setTextColor(Color.GRAY);
        this.date.setTextColor(Color.GRAY);
    }

    /**
     * The download row shows only when the session has a downloadable content URL.
     */
    private void updateContentButton() {
        if (TextUtils.isEmpty(session.getDownloadableContentUrl())) {
            downloadableContentContainer.setVisibility(View.GONE);
        } else {
            downloadableContentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses what the video button plays and keeps that URL in the view tag for liveVideoClicked.
     * Before the end time a livestream URL wins over a recording. After the end, only a recording
     * shows the button.
     */
    private void updateLiveStreamButton() {

        // Neither live stream nor recording available
        if (TextUtils.isEmpty(session.getLivestreamVideoUrl()) && TextUtils.isEmpty(session.getRecordingVideoUrl())) {
            liveVideoButton.setVisibility(View.GONE);
            return;
        }
        liveVideoButton.setVisibility(View.VISIBLE);
        liveVideoButton.setEnabled(true);
        // dateEnd is in seconds, so it is scaled to milliseconds before comparing with the current
        // time.
        if (session.getDateEnd() * 1000L > System.currentTimeMillis()) {
            // Event not finished yet...
            if (!TextUtils.isEmpty(session.getLivestreamVideoUrl())) {
                setupVideoButtonForLivestream();
            } else {
                setupVideoButtonForRecording();
            }
        } else if (!TextUtils.isEmpty(session.getRecordingVideoUrl())) {
            setupVideoButtonForRecording();
        } else {
            liveVideoButton.setVisibility(View.GONE);
        }
        // The tint is applied even in the branch above that hides the button.
        int trackColor = UIUtils.getTrackColor(session);
        UIUtils.setBackgroundDrawableTint(liveVideoButton, trackColor);

        // When the session is full the button is disabled and tinted grey; an unknown count (-1)
        // leaves it enabled.
        if (getPlacesLeft() == 0) {
            liveVideoButton.setEnabled(false);
            UIUtils.setBackgroundDrawableTint(liveVideoButton, Color.GRAY);
        }
    }

    private void setupVideoButtonForLivestream() {
        liveVideoButtonText.setText(App.data.getTranslation().watchLiveStream);
        // The tag carries the URL to the click handler, so it must be set whenever the button is
        // visible.
        liveVideoButton.setTag(session.getLivestreamVideoUrl());
    }

    private void setupVideoButtonForRecording() {
        liveVideoButtonText.setText(App.data.getTranslation().watchSessionRecording);
        liveVideoButton.setTag(session.getRecordingVideoUrl());
    }

    /**
     * Returns when there is no content URL, and otherwise hands the URL and the translated label
     * to the shared link handler.
     */
    private void onContentDownloadClick(View v) {
        if (getActivity() != null && session == null) {
            return;
        }
		
		if (TextUtils.isEmpty(session.getDownloadableContentUrl())) {
			return;
		}

        Utils.handleLinkClicks(session.getDownloadableContentUrl(), App.data.getTranslation().getSessionContent, "SessionContent");
    }

    private void liveVideoClicked(View v) {
        // With an activity present, the link opens unless the session is full; an unknown count
        // (-1) still opens it. The URL comes from the tag set by setupVideoButtonForLivestream or
        // setupVideoButtonForRecording.
        if (getActivity() == null || getPlacesLeft() != 0) {
            Utils.handleLinkClicks((String) v.getTag(), title.getText().toString(), "Livestream");
        }
    }

    /**
     * Shows the location arrow only where onLocationClicked would act. That is an external
     * location that is a network URL, or a non-empty id while floor plans are enabled and the
     * container has a floor-plan venue id. INVISIBLE keeps the arrow's space in the layout.
     */
    private void setupExternalLocation(EventProgramItem session) {
        Container container = App.data.getContainer();
        boolean hasFloorPlan = (container != null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId()));
        boolean isLocationSet = !TextUtils.isEmpty(session.getExternalLocationID());
        if (session.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(session.getExternalLocationID())) {
                locationIconArrow.setVisibility(View.VISIBLE);
            } else {
                if (Properties.getInstance().isFloorPlansEnabled() && hasFloorPlan && isLocationSet) {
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
     * Uses the same conditions as setupExternalLocation. It opens a URL location through the link
     * handler and an id through the floor-plan screen, and does nothing otherwise.
     */
    private void onLocationClicked() {
        if (session == null) {
            return;
        }
        Container container = App.data.getContainer();
        boolean hasFloorPlan = (container != null && !TextUtils.isEmpty(App.data.getContainer().getFloorplanVenueId()));
        boolean isLocationSet = !TextUtils.isEmpty(session.getExternalLocationID());
        if (session.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(session.getExternalLocationID())) {
				Utils.handleLinkClicks(session.getExternalLocationID(), session.getSessionLocation(), TAG);
            } else {
                if (Properties.getInstance().isFloorPlansEnabled() && hasFloorPlan && isLocationSet) {
                    openFloorPlan(session.getExternalLocationID());
                }
            }
        }
    }

    private void openFloorPlan(String venueLocaId) {
        FloorplanActivity.showMapActivity(getActivity(), venueLocaId);
    }

    /**
     * Builds a weekday, month and day text with an English ordinal suffix. Days 11 to 18 always
     * get "th", and other days take theirs from the last digit. So 1, 21 and 31 get "st", 22 gets
     * "nd", 23 gets "rd", and 19 falls to the default "th".
     */
    public String getFormattedDate(Date date) {

        SimpleDateFormat format;

        // Get day number to determine suffix
        Calendar sessionDateCalendar = Calendar.getInstance();
        sessionDateCalendar.setTime(date);
        int dayNumber = sessionDateCalendar.get(Calendar.DAY_OF_MONTH);

        if (dayNumber > 10 && dayNumber < 19) {
            format = new SimpleDateFormat("EEEE MMMM, dd'th'");
        } else {
            switch (dayNumber % 10) {
                case 1:
                    format = new SimpleDateFormat("EEEE MMMM, dd'st'");
                    break;
                case 2:
                    format = new SimpleDateFormat("EEEE MMMM, dd'nd'");
                    break;
                case 3:
                    format = new SimpleDateFormat("EEEE MMMM, dd'rd'");
                    break;
                default:
                    format = new SimpleDateFormat("EEEE MMMM, dd'th'");
                    break;
            }
        }

        // Reads session.getTimezone(), so it needs a non-null session; refreshUI calls it only on
        // its session branch. With no session timezone the format keeps the device default.
        if (!TextUtils.isEmpty(session.getTimezone())) {
            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                format.setTimeZone(TimeZone.getDefault());
            } else {
                format.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
            }
        }
        return format.format(date);
    }

    private void onShowMoreClicked(View v) {
        // 1000 lines works as an effectively unlimited height, which undoes the three-line clamp
        // set in refreshUI.
        description.setMaxLines(1000);
        description.setEllipsize(null);
        descriptionShowMore.setVisibility(View.GONE);
    }

    private void onBackClicked(View v) {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * Shows the spinner and hides the add button while the request runs; refreshUI or
     * showMeetingLimitReached brings the buttons back when an event arrives.
     */
    private void onAddToScheduleClick(View v) {
        progress.setVisibility(View.VISIBLE);
        addToScheduleButton.setVisibility(View.GONE);
        EventProgramEndpoint.addToSchedule(sessionId, true);
    }

    @Subscribe
    public void onSessionAdded(SessionAddedEvent event) {
        progress.setVisibility(View.GONE);
        if (session != null && session.getId().equals(event.getSessionId())) {
            session.setIsAttending(1);
            if (session.getParticipantsCount() != null) {
                session.setParticipantsCount(session.getParticipantsCount() + 1);
            }
        }
        refreshUI();
    }

    @Subscribe
    public void onSessionRemoved(SessionRemovedEvent event) {
        progress.setVisibility(View.GONE);
        if (session != null && session.getId().equals(event.getSessionId())) {
            session.setIsAttending(0);
            if (session.getParticipantsCount() != null) {
                session.setParticipantsCount(Math.max(0, session.getParticipantsCount() - 1));
            }
        }
        refreshUI();
    }

    private void onRemoveFromScheduleClick(View v) {
        progress.setVisibility(View.VISIBLE);
        removeFromScheduleButton.setVisibility(View.GONE);
        EventProgramEndpoint.removeFromSchedule(sessionId);
    }

    @Subscribe
    public void onApiError(ApiCallFailedEvent event) {
        if ("TAG_ADD_SESSION_REQUEST".equals(event.getTag())) {
            progress.setVisibility(View.VISIBLE);
            refreshUI();
            MainFragmentActivity.getInstance().showAndLogError("Something went wrong. Please try again later");
        } else if ("TAG_REMOVE_SESSION_REQUEST".equals(event.getTag())) {
            progress.setVisibility(View.VISIBLE);
            refreshUI();
            MainFragmentActivity.getInstance().showAndLogError("Something went wrong. Please try again later");
        }
    }

    @Subscribe
    public void showMeetingLimitReached(SessionLimitReachedEvent event) {
        progress.setVisibility(View.GONE);
        addToScheduleButton.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onRatingSent(RatingSavedEvent event) {
        getData();
    }

    /**
     * Only reachable once the website row has been made visible, which refreshUI does only for a
     * session with a non-empty website URL.
     */
    private void onWebsiteClick() {
        MainFragmentActivity.openWebPage(session.getWebsiteUrl(),
                session.getName(), session.getName());
    }

    @Override
    protected void bindView(View rootView) {
        title = rootView.findViewById(R.id.title);
        toolbarTitle = rootView.findViewById(R.id.toolbar_title);
        time = rootView.findViewById(R.id.time);
        date = rootView.findViewById(R.id.date);
        location = rootView.findViewById(R.id.location);
        progress = rootView.findViewById(R.id.progress);
        addToScheduleButton = rootView.findViewById(R.id.add_to_schedule_button);
        removeFromScheduleButton = rootView.findViewById(R.id.remove_from_schedule_button);
        descriptionContainer = rootView.findViewById(R.id.description_container);
        description = rootView.findViewById(R.id.description);
        participantsTitle = rootView.findViewById(R.id.participants_title);
        descriptionShowMore = rootView.findViewById(R.id.description_show_more);
        trackName = rootView.findViewById(R.id.track_name);
        trackContainer = rootView.findViewById(R.id.track_container);
        tagsContainer = rootView.findViewById(R.id.tags_container);
        speakersContainer = rootView.findViewById(R.id.speakers_container);
        speakersPanel = rootView.findViewById(R.id.speakers_panel);
        trackIcon = rootView.findViewById(R.id.track_icon);
        timeIcon = rootView.findViewById(R.id.time_icon);
        locationIcon = rootView.findViewById(R.id.location_icon);
        arrowIcon = rootView.findViewById(R.id.toolbar_back_arrow1);
        scrollView = rootView.findViewById(R.id.scrollView);
        placesLeftContainer = rootView.findViewById(R.id.places_left_container);
        placesLeftIconText = rootView.findViewById(R.id.places_left_icon_text);
        placesLeftText = rootView.findViewById(R.id.places_left_text);
        websiteContainer = rootView.findViewById(R.id.website_container);
        websiteIcon = rootView.findViewById(R.id.website_icon);
        websiteText = rootView.findViewById(R.id.website_text);
        locationIconArrow = rootView.findViewById(R.id.location_icon_arrow);
        localDateTimezone = rootView.findViewById(R.id.local_date_timezone);
        remoteTimezoneDate = rootView.findViewById(R.id.remote_timezone_date);
        liveVideoButtonText = rootView.findViewById(R.id.live_video_button_text);
        liveVideoButton = rootView.findViewById(R.id.live_video_button);
        downloadableContentContainer = rootView.findViewById(R.id.downloadable_content_container);
        downloadableContentIcon = rootView.findViewById(R.id.downloadable_content_icon);
        downloadableContentText = rootView.findViewById(R.id.downloadable_content_text);
        waveSessionContainer = rootView.findViewById(R.id.wave_session_disclaimer_container);
        waveDisclaimerText = rootView.findViewById(R.id.wave_session_disclaimer_label);
        sessionSponsorContainer = rootView.findViewById(R.id.session_sponsor_container);
        sessionSponsorLabel = rootView.findViewById(R.id.session_sponsor_label);
        sessionSponsorName = rootView.findViewById(R.id.session_sponsor_name);
        sessionSponsorLogo = rootView.findViewById(R.id.session_sponsor_logo);
        titleDivider = rootView.findViewById(R.id.title_divider);
        placesLeftDisclaimerContainer = rootView.findViewById(R.id.places_available_disclaimer_container);
        placesLeftDisclaimerText = rootView.findViewById(R.id.places_available_disclaimer_label);

        View locationContainer = rootView.findViewById(R.id.location_container);
        View backButton = rootView.findViewById(R.id.back_button);

        sessionSponsorContainer.setOnClickListener(v -> onSponsorClicked());
        downloadableContentContainer.setOnClickListener(v -> onContentDownloadClick(v));
        liveVideoButton.setOnClickListener(v -> liveVideoClicked(v));
        locationContainer.setOnClickListener(v -> onLocationClicked());
        descriptionShowMore.setOnClickListener(v -> onShowMoreClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
        addToScheduleButton.setOnClickListener(v -> onAddToScheduleClick(v));
        removeFromScheduleButton.setOnClickListener(v -> onRemoveFromScheduleClick(v));
        websiteContainer.setOnClickListener(v -> onWebsiteClick());
    }
}
