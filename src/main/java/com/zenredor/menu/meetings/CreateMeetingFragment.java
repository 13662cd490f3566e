/*
 * Lets the user request a meeting with another user, or reschedule an existing one, by choosing a
 * date, then a timeslot on that date, then a location in that timeslot. The current choices are
 * stored in App.data rather than in fields. The three option dialogs report back through the
 * did-select callbacks, which write App.data, reset the choices that depend on them and refresh
 * the labels. updateMeetingOptions then dims the rows whose earlier choices are still missing.
 * onResume loads the available dates and applies a random complete default, and onPause clears the
 * shared choices again. The request button checks all three choices, sends a create or a patch
 * call, notifies other screens and leaves.
 */
package com.zenredor.menu.meetings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.PersonalMessageSavedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.ApiEndpoints;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Location;
import com.zenredor.util.retrofit.models.MeetingDate;
import com.zenredor.util.retrofit.models.MeetingId;
import com.zenredor.util.retrofit.models.MeetingLimitInfo;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.Timeslot;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostMeeting;
import com.zenredor.util.retrofit.postmodels.PostMeetingReschedule;
import com.zenredor.util.widgets.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the listener of all three option dialogs, so each dialog's choice arrives in
 * didSelectDate, didSelectTime or didSelectLocation below.
 */
public class CreateMeetingFragment extends com.zenredor.fragments.BaseFragmentNew implements CreateMeetingOptionsDateDialog.MeetingOptionDateListener, CreateMeetingOptionsTimeDialog.MeetingOptionTimeListener, CreateMeetingOptionsLocationDialog.MeetingOptionLocationListener {

    private static final String TAG = "CreateMeetingFragment";

    /**
     * Tokens searched for in the translated pending-meeting tooltip. showMeetingLimitDialog swaps
     * each one for its value with String.replace, so a token missing from the translation just
     * leaves the text unchanged.
     */
    private static final String EVENT_NAME_PLACEHOLDER = "<event_name>";

    private static final String MEETING_LEFT_PLACEHOLDER = "<requests_left>";

    private static final String MEETING_LIMIT_PLACEHOLDER = "<meeting_limit>";


    private LinearLayout mMeetingLl;
    private LinearLayout mUserLl;
    private LinearLayout mDateLl;
    private LinearLayout mTimeLl;
    private LinearLayout mLocationLl;
    private LinearLayout mCommentLl;
    /**
     * Badge with the number of pending requests still allowed. Only getPendingMeetingCount makes
     * it visible, and only after it gets a non-negative count. A tap opens the limit dialog.
     */
    TextView meetingLimitCount;

    private FrameLayout loadingFl;
    private ScrollView mScrollView;
    private View topLevelView;
    private View mBackArrow;

    private TextView mTitleTv;
    private TextView mUserNameTv;
    private TextView mUserJobtitleTv;
    private ImageView mUserImageIv;
    private TextView mDateHeaderTv;
    private TextView mDateValueTv;
    private TextView mTimeHeaderTv;
    private TextView mTimeValueTv;
    private TextView mLocationHeaderTv;
    private TextView mLocationValueTv;
    private TextView mCommentHeaderTv;
    private Button mRequestMeetingBtn;
    private TextView meetingDateTimezone;
    private TextView meetingTimeTimezone;

    // PERSONAL MESSAGE
    private View mPersonalMessageContainer;
    /**
     * Optional note sent with the request. It stays null until a PersonalMessageSavedEvent arrives
     * and is passed unchanged to both the create and the reschedule models.
     */
    private String personalMessage;
    private TextView personalMessageTitle;
    private TextView personalMessageSubtitle;

    /**
     * The other participant, read from the "user" argument. getMeetingAvailableSlots and
     * requestMeeting both call getId on it, so the arguments have to carry a user.
     */
    private User meetingUser;
    private CreateMeetingDismissListener listener;
    /**
     * Dates from the last successful slots call. They are handed to the date dialog each time it
     * opens, so the dialog sees the most recently loaded list.
     */
    private ArrayList<MeetingDate> meetingDates = new ArrayList<>();

    /**
     * Starts at zero and is only overwritten when the scroll offset is at or below it. Offsets are
     * never negative, so it stays at zero. Scrolling to 120 and back to 40 does nothing; reaching
     * 0 hides the keyboard.
     */
    private int scrollLastY = 0;

    private boolean reschedule;
    /**
     * A value of -1 means there is no meeting to reschedule. getMeetingAvailableSlots sends the id
     * only when it is above zero, so a zero "meeting_id" argument acts the same as none.
     */
    private int meetingToRescheduleId = -1;
    /**
     * Filled from the pending-count response and used only to fill the tooltip. Both stay zero if
     * that call fails or reports a negative count.
     */
    private int pendingMeetingsLeft;
    private int pendingMeetingsLimit;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_create_meeting;
    }

    @Override
    protected void bindView(View view) {
        personalMessageTitle = view.findViewById(R.id.personal_message_title);
        personalMessageSubtitle = view.findViewById(R.id.personal_message_subtitle);
        meetingDateTimezone = view.findViewById(R.id.meeting_date_timezone);
        meetingTimeTimezone = view.findViewById(R.id.meeting_time_timezone);
        mPersonalMessageContainer = view.findViewById(R.id.personal_message_container);
        // Opens the personal-message screen with the current text. The edited text comes back
        // later through onPersonalMessageEntered, not through a return value.
        mPersonalMessageContainer.setOnClickListener(view1 -> onPersonalMessageClick());
    }

    @Override
    public void initResources(View v) {
        topLevelView = v;
        // Sets the input mode on the whole activity window, not just this fragment. The window
        // then neither resizes nor pans for the keyboard, and the scroll listener below hides the
        // keyboard instead.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        mMeetingLl = v.findViewById(R.id.meeting_layout_ll);
        mUserLl = v.findViewById(R.id.meeting_user_layout_ll);
        mDateLl = v.findViewById(R.id.meeting_date_layout_ll);
        mTimeLl = v.findViewById(R.id.meeting_time_layout_ll);
        mLocationLl = v.findViewById(R.id.meeting_location_layout_ll);
        loadingFl = v.findViewById(R.id.fragment_create_meeting_loading_fl);
        mScrollView = v.findViewById(R.id.meetings_scroll_view_sv);

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mScrollView.getScrollY();
                // Passes only at the top of the scroll view; the scrollLastY field shows why.
                if (scrollY <= scrollLastY) {
                    hideKeyboard();
                    scrollLastY = scrollY;
                }
            }
        });

        mTitleTv = v.findViewById(R.id.meeting_title_tv);
        mUserNameTv = v.findViewById(R.id.meeting_user_name_tv);
        mUserJobtitleTv = v.findViewById(R.id.meeting_user_jobtitle_tv);
        mDateHeaderTv = v.findViewById(R.id.meeting_date_header_tv);
        mDateValueTv = v.findViewById(R.id.meeting_date_value_tv);
        mTimeHeaderTv = v.findViewById(R.id.meeting_time_header_tv);
        mTimeValueTv = v.findViewById(R.id.meeting_time_value_tv);
        mLocationHeaderTv = v.findViewById(R.id.meeting_location_header_tv);
        mLocationValueTv = v.findViewById(R.id.meeting_location_value_tv);
        meetingLimitCount = v.findViewById(R.id.meeting_limit_count);
        mUserImageIv = v.findViewById(R.id.meeting_user_image_iv);
        mBackArrow = v.findViewById(R.id.meetings_back_arrow_ib);
        mRequestMeetingBtn = v.findViewById(R.id.meeting_request_btn);

        // Has to run after the findViewById calls above, because it passes these views to
        // FontContainer.
        setFonts();

        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        UIUtils.setBackgroundDrawableGlobalTint(mRequestMeetingBtn);
        UIUtils.setBackgroundDrawableGlobalTint(meetingLimitCount);
        UIUtils.setListGlobalTint(mScrollView);

        mRequestMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMeeting();
            }
        });
        mRequestMeetingBtn.setEnabled(true);

        // Each dialog is built once per view and reused. Its list is set again just before every
        // show, so it always matches the current choices in App.data.
        final CreateMeetingOptionsDateDialog dateDialog = new CreateMeetingOptionsDateDialog(getContext());
        dateDialog.setListener(this);
        mDateLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateDialog.setDateList(meetingDates);
                dateDialog.show();
            }
        });

        final CreateMeetingOptionsTimeDialog timeDialog = new CreateMeetingOptionsTimeDialog(getContext());
        timeDialog.setListener(this);
        mTimeLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Slots come from the date stored in App.data. updateMeetingOptions keeps this row
                // disabled until a date has been chosen.
                timeDialog.setTimeList(App.data.getLastSelectedMeetingDate().getTimeslots());
                timeDialog.show();
            }
        });

        final CreateMeetingOptionsLocationDialog locationDialog = new CreateMeetingOptionsLocationDialog(getContext());
        locationDialog.setListener(this);
        mLocationLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Locations come from the timeslot stored in App.data. didSelectDate replaces it
                // with an empty Timeslot, which is why this row is disabled until a slot is picked
                // again.
                locationDialog.setLocationList(App.data.getLastSelectedMeetingTimeslot().getLocations());
                locationDialog.show();
            }
        });

        // Display meeting limit dialog
        meetingLimitCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeetingLimitDialog();
            }
        });

        // Fetched once per initResources call, while the available slots are reloaded on every
        // resume.
        getPendingMeetingCount();
    }

    /**
     * Builds a one-off dialog that explains the pending-request limit. It fills the translated
     * text with the counts from the last getPendingMeetingCount response and the current
     * container's name.
     */
    private void showMeetingLimitDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View promptView = this.inflater.inflate(R.layout.dialog_meeting_limit, null);
        dialogBuilder.setView(promptView);
        final AlertDialog dialog = dialogBuilder.create();

        TextView title = promptView.findViewById(R.id.title);
        TextView text = promptView.findViewById(R.id.text);
        TextView closeBtn = promptView.findViewById(R.id.close_button);

        FontContainer.setFont(App.latoBold, title, closeBtn);
        FontContainer.setFont(App.latoRegular, text);

        String msg = App.data.getTranslation().pendingMeetingTooltip;
        // Worked example: with 2 left and a limit of 5, a translation "<requests_left> of
        // <meeting_limit>" becomes "2 of 5".
        msg = msg.replace(MEETING_LEFT_PLACEHOLDER, pendingMeetingsLeft+"");
        msg = msg.replace(MEETING_LIMIT_PLACEHOLDER, pendingMeetingsLimit+"");
        msg = msg.replace(EVENT_NAME_PLACEHOLDER, App.data.getContainer().getName());

        closeBtn.setText(App.data.getTranslation().utilClose);
        title.setText(App.data.getTranslation().pendingMeetingTooltipTitle);
        text.setText(msg);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Asks the server how many pending requests the current user may still send in the current
     * container. Returns at once when no container is set.
     */
    private void getPendingMeetingCount() {
        if (App.data.getContainer() == null) {
            return;
        }

        String currentUserId = String.valueOf(App.getCurrentUserIdString());

        RetrofitApi.getInstance().getApiInterface().getPendingMeetingCount(App.data.getContainer().getId(), currentUserId).enqueue(new Callback<BaseModel<MeetingLimitInfo>>() {
            @Override
            public void onResponse(Call<BaseModel<MeetingLimitInfo>> call, Response<BaseModel<MeetingLimitInfo>> response) {
                // A negative count leaves the badge as laid out and the stored counts untouched.
                // With 3 left and a limit of 5, the badge shows "3" and the tooltip later uses 3
                // and 5.
                if (!response.isSuccessful() || response.body().data.getPendingMeetingsLeft() < 0) {
                    return;
                }
                meetingLimitCount.setVisibility(View.VISIBLE);
                meetingLimitCount.setText("" + response.body().data.getPendingMeetingsLeft());
                pendingMeetingsLeft = response.body().data.getPendingMeetingsLeft();
                pendingMeetingsLimit = response.body().data.getPendingMeetingsLimit();
            }

            @Override
            public void onFailure(Call<BaseModel<MeetingLimitInfo>> call, Throwable t) {
                // A failure is only logged, so the badge and counts keep their previous state.
                t.printStackTrace();
            }
        });
    }


    @Override
    public void setFragment() {
        // Reads the other user as a Serializable under "user". For a reschedule it also reads the
        // "reschedule" flag and "meeting_id". onResume calls this again whenever meetingUser is
        // still null.
        Bundle b = getArguments();

        // USER
        if (b.getSerializable("user") != null) {
            meetingUser = (User) b.getSerializable("user");
        }

        // Bundle.getBoolean returns false for a missing key, so a missing flag means a new
        // request.
        reschedule = b.getBoolean("reschedule");
        if (reschedule) {
            meetingToRescheduleId = b.getInt("meeting_id");
        }

        if (meetingUser != null) {
            mUserNameTv.setText(meetingUser.getName());
            mUserJobtitleTv.setText(meetingUser.getHeadline());
            // A user without a picture gets the placeholder drawable without the circle crop.
            if (meetingUser.getPictureUrl() != null) {
                GlideUtils.loadImage(mUserImageIv, meetingUser.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            } else {
                GlideUtils.loadImage(mUserImageIv, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        }
        // Runs after the flag is read, so the title and button text match the reschedule mode.
        setTranslations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slots reload on every resume. onPause has cleared the shared choices, so each return
        // to this screen applies a fresh random default.
        if (meetingUser == null) {
            setFragment();
        }
        getMeetingAvailableSlots();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Swaps the shared choices for empty objects. Their missing date, start time and location
        // name are what updateMeetingOptions and requestMeeting read as "not chosen".
        App.data.setLastSelectedMeetingDate(new MeetingDate());
        App.data.setLastSelectedMeetingLocation(new Location());
        App.data.setLastSelectedMeetingTimeslot(new Timeslot());
        // The listener is told on every pause, not only when the screen is finally closed.
        if (listener != null) {
            listener.didDismissMeetingCreation();
        }
    }

    private void setFonts() {
        FontContainer.setFont(App.latoBold, mTitleTv, mDateHeaderTv, mTimeHeaderTv, mLocationHeaderTv, mCommentHeaderTv, mRequestMeetingBtn, personalMessageTitle);
        FontContainer.setFont(App.latoRegular, mUserNameTv, mUserJobtitleTv, mDateValueTv, mTimeValueTv, mLocationValueTv, personalMessageSubtitle,
                meetingDateTimezone, meetingTimeTimezone);
    }

    private void setTranslations() {
        // In each mode the title and the button share one string: the reschedule title when
        // rescheduling, otherwise the request-button text.
        mTitleTv.setText(reschedule ? App.data.getTranslation().meetingsRescheduleMeetingTitle : App.data.getTranslation().meetingsNewMeetingRequestButton);
        mDateHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingDateHeader);
        mDateValueTv.setText(App.data.getTranslation().meetingsNewMeetingDatePlaceholder);
        mTimeHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingTimeHeader);
        mTimeValueTv.setText(App.data.getTranslation().meetingsNewMeetingTimePlaceholder);
        mLocationHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingLocationHeader);
        mLocationValueTv.setText(App.data.getTranslation().meetingsNewMeetingLocationPlaceholder);
        personalMessageTitle.setText(App.data.getTranslation().personalMessageTitle);
        personalMessageSubtitle.setText(App.data.getTranslation().personalMessageButtonText);
        mRequestMeetingBtn.setText(reschedule ? App.data.getTranslation().meetingsRescheduleMeetingTitle : App.data.getTranslation().meetingsNewMeetingRequestButton);
    }

    /**
     * Loads the dates on which the other user can meet, each with its timeslots and each slot with
     * its locations. It then applies a random default choice when a complete one exists.
     */
    private void getMeetingAvailableSlots() {

        // An empty timezone is sent unless local-time display is on. In that case the device's
        // zone ID is sent, for example "Europe/Paris".
        String timezone = "";
        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            timezone = TimeZone.getDefault().getID();
        }

        loadingFl.setVisibility(View.VISIBLE);

        // The meeting id is passed only for a reschedule with a positive id; otherwise the
        // argument is null.
        RetrofitApi.getInstance().getApiInterface().getMeetingDates(meetingUser.getId().intValue(),
                meetingToRescheduleId > 0 ? String.valueOf(meetingToRescheduleId) : null,
                timezone,
                String.valueOf(App.getCurrentContainerId())).enqueue(new Callback<BaseArrayModel<MeetingDate>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<MeetingDate>> call, Response<BaseArrayModel<MeetingDate>> response) {
                if (!response.isSuccessful()) {
                    loadingFl.setVisibility(View.GONE);
                    return;
                }
                meetingDates = response.body().data;
                // Runs before the default is picked. Since onPause cleared the choices, this first
                // dims the time and location rows.
                updateMeetingOptions();

                if (meetingDates != null && meetingDates.size() != 0) {
                    // SET DEFAULT
                    Random r = new Random();
                    MeetingDate defaultDate = meetingDates.get(r.nextInt(meetingDates.size()));
                    if (defaultDate.getTimeslots() != null && defaultDate.getTimeslots().size() != 0) {
                        Timeslot defaultTimeSlot = defaultDate.getTimeslots().get(r.nextInt(defaultDate.getTimeslots().size()));
                        if (defaultTimeSlot.getLocations() != null && defaultTimeSlot.getLocations().size() != 0) {
                            Location defaultLocation = defaultTimeSlot.getLocations().get(r.nextInt(defaultTimeSlot.getLocations().size()));

                            // Order matters: didSelectDate clears the slot and didSelectTime
                            // clears the location, so each later call fills what the earlier one
                            // reset.
                            didSelectDate(defaultDate);
                            didSelectTime(defaultTimeSlot);
                            didSelectLocation(defaultLocation);
                        }
                    }
                }

                // The overlay is hidden only while the view still exists, because the response can
                // arrive after the view is gone.
                if (getView() != null) {
                    loadingFl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<MeetingDate>> call, Throwable t) {
                loadingFl.setVisibility(View.GONE);
                ErrorUtils.showError(topLevelView, "Error while getting meeting dates");
                t.printStackTrace();
            }
        });
    }

    /**
     * Dims each row to 30% opacity and disables it while its earlier choices are missing. Time
     * needs a date; location needs a date and a slot start time. Returns early once the view is
     * gone.
     */
    private void updateMeetingOptions() {
        if (getView() == null) {
            return;
        }
        if (App.data.getLastSelectedMeetingDate().getDate() == null) {
            mTimeLl.setAlpha(0.3f);
            mTimeLl.setEnabled(false);
        } else {
            mTimeLl.setAlpha(1.f);
            mTimeLl.setEnabled(true);
        }
        if (App.data.getLastSelectedMeetingDate().getDate() == null || App.data.getLastSelectedMeetingTimeslot().getTimeStart() == null) {
            mLocationLl.setAlpha(0.3f);
            mLocationLl.setEnabled(false);
        } else {
            mLocationLl.setAlpha(1.f);
            mLocationLl.setEnabled(true);
        }
    }

    @Override
    public void didSelectDate(MeetingDate date) {
        App.data.setLastSelectedMeetingDate(date);
        // A new date invalidates the chosen slot. The slot is replaced with an empty Timeslot and
        // the time label goes back to its placeholder.
        App.data.setLastSelectedMeetingTimeslot(new Timeslot());
        mTimeValueTv.setText(App.data.getTranslation().meetingsNewMeetingTimePlaceholder);

        // The time's zone label stays hidden until a slot is chosen again. The date's zone label
        // is written only when local-time display is on.
        meetingTimeTimezone.setVisibility(View.GONE);

        mDateValueTv.setText(NewDateUtils.getInstance().formatCreateMeetingDate(date.getDateLong()));

        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            String timezone = TimeZone.getDefault().getID();
            meetingDateTimezone.setText(timezone);
        }
        updateMeetingOptions();
    }

    @Override
    public void didSelectTime(Timeslot timeslot) {
        App.data.setLastSelectedMeetingTimeslot(timeslot);
        // A new slot invalidates the location, which is reset first. It is then filled in
        // automatically when the slot offers exactly one location, so the location dialog is not
        // needed.
        App.data.setLastSelectedMeetingLocation(new Location());
        mLocationValueTv.setText(App.data.getTranslation().meetingsNewMeetingLocationPlaceholder);
        // Joins the formatted start and end times with " - ".
        mTimeValueTv.setText(NewDateUtils.getInstance().formatTime(timeslot.getTimeStart()) + " - " + NewDateUtils.getInstance().formatTime(timeslot.getTimeEnd()));

        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            meetingTimeTimezone.setVisibility(View.VISIBLE);
            String timezone = TimeZone.getDefault().getID();
            meetingTimeTimezone.setText("("+ timezone+")");
        }

        if (timeslot.getLocations().size() == 1) {
            Location loc = timeslot.getLocations().get(0);
            App.data.setLastSelectedMeetingLocation(loc);
            mLocationValueTv.setText(loc.getLocationName());
        }
        updateMeetingOptions();
    }

    @Override
    public void didSelectLocation(Location location) {
        // The chosen Location also carries the slot, location and container ids that
        // requestMeeting sends.
        App.data.setLastSelectedMeetingLocation(location);
        mLocationValueTv.setText(location.getLocationName());
        updateMeetingOptions();
    }

    /**
     * Checks that a date, slot and location are chosen and shows the same translated toast for any
     * gap. It then sends either the reschedule patch or the create call, built from the chosen
     * Location's ids.
     */
    private void requestMeeting() {

        if (App.data.getLastSelectedMeetingDate().getDate() == null) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        if (App.data.getLastSelectedMeetingDate().getDate() == null || App.data.getLastSelectedMeetingTimeslot().getTimeStart() == null) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }
        // A location counts as chosen when its name is non-null.
        if (App.data.getLastSelectedMeetingLocation().getLocationName() == null) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }

        // Posting the new meeting request
        Location toBeMeetLocation = App.data.getLastSelectedMeetingLocation();

        loadingFl.setVisibility(View.VISIBLE);

        if (reschedule) {

            Log.i(TAG, "Rescheduled");

            // Lists the other user and then the current user as participants, for both the
            // reschedule and the create request.
            List<Long> usersIds = new ArrayList<>();
            usersIds.add(Long.valueOf(meetingUser.getId().intValue()));
            usersIds.add(Long.valueOf(App.getCurrentUserId()));

            // The argument order differs from PostMeeting below: location id, slot id, message,
            // signed-in user id, participants, container id.
            PostMeetingReschedule postModel = new PostMeetingReschedule(
                    toBeMeetLocation.getLocationId().intValue(),
                    toBeMeetLocation.getSlotId().intValue(),
                    personalMessage,
                    App.getInstance().getSignedInUser().getId(),
                    usersIds,    // participants,
                    toBeMeetLocation.getContainerId().intValue());

            // Patches the existing meeting, looked up by its id, instead of creating a new one.
            RetrofitApi.getInstance().getApiInterface().patchMeeting(String.valueOf(meetingToRescheduleId), postModel).enqueue(new Callback<BaseModel<MessageReturn>>() {
                @Override
                public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {

                    // SUCCESS
                    if (response.isSuccessful()) {
                        if (getView() != null) {
                            loadingFl.setVisibility(View.GONE);
                        }
                        // On success, three refreshes run: a local broadcast, an EventBus event
                        // with the other user's id, and a direct reload of the meeting list.
                        // Exceptions from the reload are caught and logged, so the screen still
                        // closes.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                        EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meetingUser.getId()));

                        try {
                            MeetingListFragment.getInstance().getList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        popActivityBackStack();

                        // ERROR
                    } else {
                        Log.e(TAG, response.message());
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                        loadingFl.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            Log.i(TAG, "CREATE");

            List<Long> usersIds = new ArrayList<>();
            usersIds.add(Long.valueOf(meetingUser.getId().intValue()));
            usersIds.add(Long.valueOf(App.getCurrentUserId()));
            PostMeeting postMeeting =
                    new PostMeeting(toBeMeetLocation.getContainerId().intValue(), toBeMeetLocation.getLocationId().intValue(), App.getCurrentUserId(), usersIds, toBeMeetLocation.getSlotId().intValue(), personalMessage);
            RetrofitApi.getInstance().getApiInterface().postMeeting(postMeeting).enqueue(new Callback<BaseModel<MeetingId>>() {
                @Override
                public void onResponse(Call<BaseModel<MeetingId>> call, Response<BaseModel<MeetingId>> response) {
                    // Unlike the reschedule path, the overlay is hidden before the outcome is
                    // checked, so every failure branch below leaves it hidden.
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                    }

                    if (!response.isSuccessful()) {
                        // HTTP 400 is shown as the pending-limit message; any other error status
                        // gets the generic error text.
                        if (response.code() == 400) {
                            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().pendingMeetingsLimitReachedPopupTitle,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                        }
                        Log.e(TAG, response.message());
                        return;
                    }

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meetingUser.getId()));

                    try {
                        MeetingListFragment.getInstance().getList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    popActivityBackStack();
                }

                @Override
                public void onFailure(Call<BaseModel<MeetingId>> call, Throwable t) {
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one. It is called from onPause.
     */
    public void setListener(CreateMeetingDismissListener l) {
        listener = l;
    }

    public interface CreateMeetingDismissListener {
        void didDismissMeetingCreation();
    }

    private void onPersonalMessageClick() {
        MainFragmentActivity.openPersonalMessageScreen(personalMessage);
    }

    /**
     * Receives the text saved on the personal-message screen. Null or empty text restores the
     * default button label; otherwise the text itself becomes the subtitle.
     */
    @Subscribe
    public void onPersonalMessageEntered(PersonalMessageSavedEvent event) {
        personalMessage = event.getPersonalMessage();

        if (!TextUtils.isEmpty(personalMessage)) {
            personalMessageSubtitle.setText(personalMessage);
        } else {
            personalMessageSubtitle.setText(App.getInstance().data.getTranslation().personalMessageButtonText);
        }
    }
}
