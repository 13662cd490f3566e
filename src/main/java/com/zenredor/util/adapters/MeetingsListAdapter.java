/*
 * Binds a list of schedule items into RecyclerView rows and groups them under sticky "happening
 * now" and "upcoming" headers worked out from the current clock. onBindViewHolder reads each item
 * through getItem and sets up the row's title, status badge, action buttons, colors, time range,
 * date header and rating and recommendation bars. The nested MeetingListViewHolder keeps the bound
 * item in a field, so the click handlers it installs once act on whatever item it currently shows.
 * Accept, reschedule and cancel presses go to a MeetingActionsListener and row taps go to an
 * ItemClickListener, while skip, add and rating presses call the networking endpoints directly.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.ui.CustomTypefaceSpan;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.ScheduleAttendee;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.MeetingListViewHolder> implements StickyRecyclerHeadersAdapter<MeetingsListAdapter.ViewHeaderHolder> {

    /**
     * Header ids returned by getHeaderId; rows with the same id are grouped under one sticky
     * header, and -1 is used for items that have already ended.
     */
    private static final int HEADER_ID_HAPPENING_NOW = 1;
    private static final int HEADER_ID_UPCOMING = 2;

    public Context mContext;
    /**
     * Backing list read by every adapter method and changed by the skip button in the view holder;
     * setItems replaces the instance, so an outside reference to the old list stops following the
     * adapter.
     */
    public ArrayList<ScheduleItem> mMeetingsList = new ArrayList<>();
    public ItemClickListener mItemClickListener;
    public MeetingActionsListener mMeetingActionsListener;
    /**
     * Used only to inflate sticky headers; row views are inflated from the parent's context
     * instead.
     */
    private final LayoutInflater mInflater;

    /**
     * Uses the position as the id, so an item's id changes whenever items before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mMeetingsList.size();
    }

    public MeetingsListAdapter(Context context, ItemClickListener itemClickListener) {
        mContext = context;
        mItemClickListener = itemClickListener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends without any notify call, so the RecyclerView shows the new rows only after the
     * caller notifies the adapter.
     */
    public void addItems(Collection<ScheduleItem> items) {
        mMeetingsList.addAll(items);
    }

    /**
     * Replaces the displayed items. A null collection leaves the current items unchanged.
     */
    public void setItems(Collection<ScheduleItem> items) {
        // The collection is copied into a new ArrayList, so later changes to the caller's
        // collection do not reach the adapter; as with addItems, no notify call is made here.
        if (items != null) {
            mMeetingsList = new ArrayList<>(items);
        }
    }

    /**
     * Positions past the end are clamped to the last item, e.g. position 7 in a 5-item list
     * returns item 4; a negative position is not clamped, and on an empty list the get call throws
     * IndexOutOfBoundsException.
     */
    public ScheduleItem getItem(int position) {
        if (position >= mMeetingsList.size()) {
            position = Math.max(0, mMeetingsList.size() - 1);
        }
        return this.mMeetingsList.get(position);
    }

    @Override
    public MeetingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_meetings, parent, false);
        return new MeetingListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MeetingListViewHolder holder, final int position) {
        final ScheduleItem meeting = getItem(position);
        // setData runs first because it stores the item that the holder's click handlers read, and
        // it resets the status icon, arrow and hybrid tags of the reused holder.
        holder.setData(meeting);
        App.getInstance().getSignedInUser();

        // Workshops get the title plus the other party's company, sessions and team meetings get
        // the plain title, and any other item gets an attendee-name title built by setTitle.
        if (meeting.isWorkshop()) {
            holder.setWorkshopTitle(meeting);
        } else if (meeting.isSession() || meeting.isTeamMeeting()) {
            holder.header.setText(meeting.getTitle());
        } else {
            holder.setTitle(meeting);
        }

        // Badge wording and color depend on who sent the request: the requestor sees the
        // awaiting-response text on a grayish-purple shape, and the invitee sees the pending text
        // on the primary shape tinted with the global color.
        holder.pendingBadge.setText(meeting.isRequestor() ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        if (meeting.isRequestor()) {
            holder.pendingBadge.setBackgroundResource(R.drawable.shape_grayish_purple_cornered);
        } else {
            holder.pendingBadge.setBackgroundResource(R.drawable.shape_primary_cornered);
            UIUtils.setDrawableGlobalTint(holder.pendingBadge);
        }

        holder.acceptButton.setText(App.data.getTranslation().meetingsAcceptButton);
        holder.cancelButton.setText(App.data.getTranslation().utilCancel);
        holder.rescheduleButton.setText(App.data.getTranslation().meetingsRescheduleButton);
        holder.waveSessionLabel.setText(App.data.getTranslation().waveSessionWarningUnavailableOnMobile);
        holder.hybridTagInPerson.setText(App.data.getTranslation().inPersonMeetingTag);
        holder.hybridTagVirtual.setText(App.data.getTranslation().scheduleVirtualMeetingLabel);

        // The badge and the button row start visible only for a "pending" status, compared
        // case-insensitively; later steps can still hide them for requestors and for non-meeting
        // items.
        holder.pendingBadge.setVisibility("pending".equalsIgnoreCase(meeting.getStatus()) ? View.VISIBLE : View.GONE);
        holder.buttonsContainer.setVisibility("pending".equalsIgnoreCase(meeting.getStatus()) ? View.VISIBLE : View.GONE);
        // Accept is hidden when the meeting needs rescheduling, and reschedule is hidden for a
        // multi-user meeting the user did not request.
        holder.acceptButton.setVisibility(meeting.isNeedsReschedule() ? View.GONE : View.VISIBLE);
        holder.rescheduleButton.setVisibility(meeting.isMultiUserMeeting() && !meeting.isRequestor() ? View.GONE : View.VISIBLE);
        // The recommended badge starts hidden and is shown again only inside the timestamp block
        // below.
        holder.recommendedBadge.setVisibility(View.GONE);
        holder.recommendedBadge.setText(App.data.getTranslation().homeRecommendations);
        holder.recommendedAddToscheduleButton.setText(App.data.getTranslation().sessionScreenAddToSchedule);
        holder.recommendedSkipButton.setText(App.data.getTranslation().skip);

        // Listeners are attached only for pending items and call mMeetingActionsListener directly,
        // so setMeetingActionsListener has to be called before such a button can be pressed. A
        // requestor's pending row hides the whole button row and shows only the badge.
        if ("pending".equalsIgnoreCase(meeting.getStatus())) {
            if (meeting.isRequestor()) {
                holder.buttonsContainer.setVisibility(View.GONE);
            }
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMeetingActionsListener.onAcceptedClick(meeting);
                }
            });
            holder.rescheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMeetingActionsListener.onRescheduleClick(meeting);
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMeetingActionsListener.onCancelClick(meeting);
                }
            });
        }

        holder.location.setText(meeting.getLocation());

        UIUtils.setCompoundDrawablesGlobalTint(holder.liveBadge);
        holder.liveBadge.setTextColor(Properties.getInstance().getGlobalColor());

        // The item's own color is used only while the meeting has not ended and the string parses;
        // an ended meeting gets gray, and an empty or unreadable color falls back to the global
        // color.
        if (!TextUtils.isEmpty(meeting.getColor())) {
            int color = Color.GRAY;
            try {
                // dateEnd is in seconds, hence the factor 1000: with dateEnd 5000 the flag stays
                // true while the clock is below 5000000 ms.
                boolean isPast = System.currentTimeMillis() < meeting.getDateEnd() * 1000;
                if(isPast) {
                    color = Color.parseColor(meeting.getColor());
                }

                holder.colorDivider.setBackgroundColor(color);
                holder.recommendedAddToscheduleButton.setTextColor(color);
                UIUtils.setBackgroundDrawableTint(holder.recommendedBadge, color);
            } catch (Exception ex) {
                holder.colorDivider.setBackgroundColor(Properties.getInstance().getGlobalColor());
                holder.recommendedAddToscheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
                UIUtils.setBackgroundDrawableGlobalTint(holder.recommendedBadge);
            }
        } else {
            holder.colorDivider.setBackgroundColor(Properties.getInstance().getGlobalColor());
            holder.recommendedAddToscheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
            UIUtils.setBackgroundDrawableGlobalTint(holder.recommendedBadge);
        }

        // Non-meeting items never show the pending badge or the accept, reschedule and cancel
        // buttons, whatever their status.
        if (!meeting.isMeeting()) {
            holder.buttonsContainer.setVisibility(View.GONE);
            holder.pendingBadge.setVisibility(View.GONE);
        }

        // The time range, date header and the rating, recommendation and wave-session bars are set
        // only when both timestamps are positive.
        if (meeting.getDateStart() > 0 & meeting.getDateEnd() > 0) {
            // Times are formatted in the device zone when the app setting asks for local time, and
            // in the meeting's own zone otherwise; isSameDayAsPrevious makes the same choice so
            // the date headers match.
            String timezone = App.shouldShowMeetingTimeInLocalTimezone() ? TimeZone.getDefault().getID() : meeting.getTimezone();
            String start = NewDateUtils.getInstance().formatTime(meeting.getDateStart(), timezone);
            String end = NewDateUtils.getInstance().formatTime(meeting.getDateEnd(), timezone);
            String dateHeader = NewDateUtils.getInstance().formatMeetingListDate(meeting.getDateStart(), timezone);

            holder.time.setText(String.format("%s - %s", start, end));
            holder.dateHeader.setText(dateHeader);
            // INVISIBLE rather than GONE keeps the header's space, so a row on the same day as the
            // row before it keeps its height without showing the date.
            holder.dateHeaderContainer.setVisibility(isSameDayAsPrevious(position) ? View.INVISIBLE : View.VISIBLE);

            Date meetingEnd = new Date(meeting.getDateEnd() * 1000);
            // A feedback value other than -1 for the current user counts as already rated.
            boolean alreadyRated = meeting.getFeedback(App.getCurrentUserIdString()) != -1;
            boolean isTeamMeeting = ScheduleItem.TYPE_TEAM_MEETING.equalsIgnoreCase(meeting.getType());
            boolean isAccepted = "accepted".equalsIgnoreCase(meeting.getStatus());
            boolean isMeetingOver = System.currentTimeMillis() > meetingEnd.getTime();

            // The rating bar shows only for accepted, non-team meetings that have ended and are
            // not yet rated. The recommendation badge and buttons show only for recommended items
            // the user is not attending that have not ended.
            holder.ratingButtonsContainer.setVisibility(isMeetingOver && !alreadyRated && !isTeamMeeting && isAccepted ? View.VISIBLE : View.GONE);
            holder.recommendedBadge.setVisibility(!isMeetingOver && !meeting.isAttending() && meeting.isRecommended() ? View.VISIBLE : View.GONE);
            holder.recommendedButtonsContainer.setVisibility(!isMeetingOver && !meeting.isAttending() && meeting.isRecommended() ? View.VISIBLE : View.GONE);

            // The wave-session disclaimer is shown until the session ends.
            if (meeting.isWaveSession() && !isMeetingOver) {
                holder.waveSessionContainer.setVisibility(View.VISIBLE);
            } else {
                holder.waveSessionContainer.setVisibility(View.GONE);
            }
        }

        // Fonts are set again on every bind.
        FontContainer.setFont(App.latoBold, holder.header, holder.acceptButton, holder.rescheduleButton, holder.cancelButton,
                holder.recommendedBadge, holder.recommendedAddToscheduleButton, holder.recommendedSkipButton, holder.liveBadge);
        FontContainer.setFont(App.latoRegular, holder.time, holder.location, holder.dateHeader);

        // The listener captures the position at bind time, so onItemPressed receives the index the
        // row had when it was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItemClickListener.onItemPressed(position);
            }
        });

    }

    /**
     * Compares the clock in milliseconds with the item's timestamps in seconds: ended items get
     * -1, items not yet started get HEADER_ID_UPCOMING, and running items get
     * HEADER_ID_HAPPENING_NOW. Example: with start 1000, end 2000 and now 1500000 ms, now is
     * neither past 2000000 nor before 1000000, so the item is happening now. Because the result
     * depends on the current time, an item moves to another group as time passes once it is bound
     * again.
     */
    @Override
    public long getHeaderId(int position) {
        ScheduleItem meeting = getItem(position);

        if (System.currentTimeMillis() > meeting.getDateEnd() * 1000) {
            return -1;
        } else if (System.currentTimeMillis() < meeting.getDateStart() * 1000) {
            return HEADER_ID_UPCOMING;
        }
        if (System.currentTimeMillis() < meeting.getDateEnd() * 1000) {
            return HEADER_ID_HAPPENING_NOW;
        }

        // Reached only when the clock equals the end time exactly in milliseconds.
        return -1;
    }

    @Override
    public ViewHeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The header view is inflated without a parent and tagged "header"; onBindHeaderViewHolder
        // sets its width to the screen width on each bind.
        View view = mInflater.inflate(R.layout.item_header_text, null);
        view.setTag("header");

        return new ViewHeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ViewHeaderHolder holder, int position) {
        // Ended items, with id -1, get no header text set here.
        if (getHeaderId(position) == HEADER_ID_HAPPENING_NOW) {
            holder.header.setText(App.data.getTranslation().scheduleHeaderHappeningNow);
        } else if (getHeaderId(position) == HEADER_ID_UPCOMING) {
            holder.header.setText(App.data.getTranslation().scheduleComingUpNext);
        }
        holder.header.setWidth(UIUtils.getScreenWidth());
    }


    /**
     * Decides whether this row's date header can be hidden. It formats this item's start and the
     * previous item's start as list dates, both in this item's timezone, and compares the strings.
     * Example: two starts that both format to the same day string return true, and the header is
     * made invisible. Position 0 always returns false, so the first row shows its date.
     */
    private boolean isSameDayAsPrevious(final int position) {
        if (position == 0) {
            return false;
        }

        final ScheduleItem thisMeeting = getItem(position);
        String thisMeetingTimezone = App.shouldShowMeetingTimeInLocalTimezone() ? TimeZone.getDefault().getID() : thisMeeting.getTimezone();

        ScheduleItem prevMeeting = getItem(position - 1);
        // The previous item's start time is what gets compared here.
        long prevMeetingEndTime = prevMeeting.getDateStart();

        String formattedDate = NewDateUtils.getInstance().formatMeetingListDate(thisMeeting.getDateStart(), thisMeetingTimezone);
        String prevMeetingFormattedDate = NewDateUtils.getInstance().formatMeetingListDate(prevMeetingEndTime, thisMeetingTimezone);

        return formattedDate.equals(prevMeetingFormattedDate);
    }

    /**
     * Holds the row's views, looked up once, and the item last passed to setData. The click
     * handlers installed in bindView read that field, so they act on the row's current item. Being
     * an inner class, it can change mMeetingsList and call notifyDataSetChanged.
     */
    class MeetingListViewHolder extends RecyclerView.ViewHolder {
        TextView header;
        TextView time;
        TextView location;
        TextView dateHeader;
        TextView pendingBadge;
        LinearLayout dateHeaderContainer;
        ViewGroup buttonsContainer;
        Button acceptButton;
        Button rescheduleButton;
        Button cancelButton;
        View colorDivider;
        View ratingButtonsContainer;
        ImageView sentStatusIcon;
        View arrow;
        TextView recommendedBadge;
        TextView recommendedAddToscheduleButton;
        TextView recommendedSkipButton;
        View recommendedButtonsContainer;
        TextView liveBadge;
        View waveSessionContainer;
        TextView waveSessionLabel;
        TextView hybridTagVirtual;
        TextView hybridTagInPerson;

        /**
         * Set by setData on each bind and null until the first bind, so the handlers below need
         * the row to have been bound before a press.
         */
        private ScheduleItem meeting;

        public MeetingListViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
        }

        protected void bindView(View view) {
            header = view.findViewById(R.id.meeting_header_tv);
            time = view.findViewById(R.id.meeting_time_tv);
            location = view.findViewById(R.id.meeting_location_tv);
            dateHeader = view.findViewById(R.id.meeting_date_header_text_tv);
            pendingBadge = view.findViewById(R.id.pending_badge);
            dateHeaderContainer = view.findViewById(R.id.meeting_date_header_ll);
            buttonsContainer = view.findViewById(R.id.buttons_container);
            acceptButton = view.findViewById(R.id.meeting_accept_button);
            rescheduleButton = view.findViewById(R.id.meeting_reschedule_button);
            cancelButton = view.findViewById(R.id.meeting_cancel_button);
            colorDivider = view.findViewById(R.id.color_divider);
            ratingButtonsContainer = view.findViewById(R.id.rating_buttons_container);
            sentStatusIcon = view.findViewById(R.id.sent_status_icon);
            arrow = view.findViewById(R.id.arrow);
            recommendedBadge = view.findViewById(R.id.recommended_badge);
            recommendedAddToscheduleButton = view.findViewById(R.id.recommended_add_to_schedule_button);
            recommendedSkipButton = view.findViewById(R.id.recommended_skip_button);
            recommendedButtonsContainer = view.findViewById(R.id.recommended_buttons_container);
            liveBadge = view.findViewById(R.id.live_badge_text);
            waveSessionContainer = view.findViewById(R.id.wave_session_disclaimer_container);
            waveSessionLabel = view.findViewById(R.id.wave_session_disclaimer_label);
            hybridTagVirtual = view.findViewById(R.id.hybrid_tag_virtual);
            hybridTagInPerson = view.findViewById(R.id.hybrid_tag_in_person);

            // Skip reports the skip to the server, hides the bar, removes the item from the
            // backing list and redraws the whole list, which also shifts the positions of later
            // rows.
            recommendedSkipButton.setOnClickListener(v -> {
                EventProgramEndpoint.skipRecommendedSession(meeting.getId());
                hideRecommendedBar();
                mMeetingsList.remove(meeting);
                notifyDataSetChanged();
            });

            // Add-to-schedule sends the add request, then clears the recommended flag so the next
            // bind of this item keeps the recommendation bar hidden.
            recommendedAddToscheduleButton.setOnClickListener(v -> {
                EventProgramEndpoint.addToSchedule(meeting.getId(), false);
                hideRecommendedBar();
                meeting.setRecommended(0);
                notifyDataSetChanged();
            });

            // All three rating buttons follow one rule: a meeting opens MeetingFragment and asks
            // it to show its rating, while any other item sends the rating (liked, didn't happen
            // or disliked) straight away and hides the bar.
            view.findViewById(R.id.rating_button_good).setOnClickListener(v -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingLiked(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }
            });

            view.findViewById(R.id.rating_button_no_meeting).setOnClickListener(v -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingMeetingDidntHappen(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }
            });

            view.findViewById(R.id.rating_button_bad).setOnClickListener(v -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingDisliked(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }
            });
        }

        /**
         * Stores the item for the click handlers and sets the parts that depend only on the item:
         * the sent or seen status icon for meetings, the arrow (invisible for team meetings) and
         * the hybrid tags.
         */
        private void setData(final ScheduleItem meeting) {
            this.meeting = meeting;

            if (!meeting.isMeeting()) {
                sentStatusIcon.setVisibility(View.GONE);
            } else {
                sentStatusIcon.setVisibility(View.VISIBLE);
                if (meeting.isSeen()) {
                    sentStatusIcon.setImageResource(R.drawable.meeting_status_seen);
                } else {
                    sentStatusIcon.setImageResource(R.drawable.meeting_status_sent);
                }
            }

            arrow.setVisibility(meeting.isTeamMeeting() ? View.INVISIBLE : View.VISIBLE);

            updateHybridEventTags();
        }

        /**
         * Both tags are hidden first because holders are reused. One is shown only when the event
         * container exists, its format is "hybrid" and the item has a location type: "virtual"
         * shows the virtual tag, "public" or "restricted" shows the in-person tag, and anything
         * else shows neither.
         */
        private void updateHybridEventTags() {
            hybridTagVirtual.setVisibility(View.GONE);
            hybridTagInPerson.setVisibility(View.GONE);

            if (App.data.getContainer() != null
                    && "hybrid".equalsIgnoreCase(App.data.getContainer().getEventFormat())
                    && !TextUtils.isEmpty(meeting.getLocationType())) {
                if ("virtual".equalsIgnoreCase(meeting.getLocationType())) {
                    hybridTagVirtual.setVisibility(View.VISIBLE);
                } else if ("public".equalsIgnoreCase(meeting.getLocationType())
                        || "restricted".equalsIgnoreCase(meeting.getLocationType())) {
                    hybridTagInPerson.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Builds the title from the prefix and the names of the other attendees, skipping the
         * current user and joining names with " & ". Names are charcoal grey, and a non-empty
         * company follows in parentheses in the gray text color. Example: the current user, A of
         * company X, B and C give prefix + "A (X) " + " & B" + " & " + the more label.
         */
        private void setTitle(ScheduleItem meeting) {
            SpannableStringBuilder builder = new SpannableStringBuilder(App.data.getTranslation().multiuserMeetingMeetingTitlePrefix);

            int i = 0;

            for (ScheduleAttendee attendee : meeting.getAttendees()) {
                if (attendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                    continue;
                }

                if (i > 0) {
                    builder.append(" & ");
                }

                int spanStart = builder.length();

                // i counts only the attendees already shown, so the third other attendee becomes
                // the more label instead of a name and the loop stops.
                if (i >= 2) {
                    builder.append(App.data.getTranslation().multiuserMeetingMoreLabel);
                    int spanEnd = App.data.getTranslation().multiuserMeetingMoreLabel.length();
                    builder.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.charcoal_grey)),
                            spanStart, spanStart + spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                }

                builder.append(attendee.getName());
                int spanEnd = attendee.getName().length();
                builder.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.charcoal_grey)),
                        spanStart, spanStart + spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                spanStart = builder.length();

                if (!TextUtils.isEmpty(attendee.getCompanyName())) {
                    builder.append(" (" + attendee.getCompanyName() + ") ");
                    spanEnd = attendee.getCompanyName().length() + 3;
                    builder.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.theme_gray_text)),
                            spanStart, spanStart + spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                i++;
            }

            header.setText(builder);
        }

        /**
         * Appends the company of the last attendee in the list who is not the current user,
         * setting the title part in bold and the " (company)" part in regular gray; if that
         * company is null or empty, the plain title is shown instead.
         */
        private void setWorkshopTitle(ScheduleItem meeting) {
            SpannableStringBuilder builder = new SpannableStringBuilder(meeting.getTitle());

            String company = "";

            for (ScheduleAttendee attendee : meeting.getAttendees()) {
                if (!attendee.getId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                    company = attendee.getCompanyName();
                }
            }

            if (TextUtils.isEmpty(company)) {
                header.setText(meeting.getTitle());
            } else {
                int spanStart = builder.length();

                builder.append(" (" + company + ")");
                int spanEnd = company.length() + 3;
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", App.latoBold);
                builder.setSpan(typefaceSpan, 0, spanStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                CustomTypefaceSpan typefaceSpanReg = new CustomTypefaceSpan("", App.latoRegular);
                builder.setSpan(typefaceSpanReg, spanStart, spanStart + spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.theme_gray_text)),
                        spanStart, spanStart + spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                header.setText(builder);
            }
        }

        private void hideRatingBar() {
            ratingButtonsContainer.setVisibility(View.GONE);
        }

        private void hideRecommendedBar() {
            recommendedButtonsContainer.setVisibility(View.GONE);
            recommendedBadge.setVisibility(View.GONE);
        }

        /**
         * Opens MeetingFragment through the main activity, passing the item's id, the other
         * party's id, the item itself and a flag that asks the fragment to open its rating at
         * once.
         */
        private void openMeetingForRating() {
            meeting.getOtherPartyId();

            MeetingFragment fragment = new MeetingFragment();
            Bundle args = new Bundle();
            args.putString("ARGS_MEETING_ID", meeting.getId());
            args.putString("ARGS_MEETING_URL", "");
            args.putString("ARGS_MEETING_THING_ID", meeting.getOtherPartyId());
            args.putBoolean("ARGS_OPEN_RATING_IMMEDIATELY", true);
            args.putParcelable("ARGS_SCHEDULE_ITEM", meeting);

            MainFragmentActivity.getInstance().addFragment(fragment, args, MeetingFragment.class.getName(), "Right", "Right");
        }
    }

    /**
     * Holder for the sticky header row; the bold font is applied once when the holder is created,
     * not on each bind.
     */
    public static class ViewHeaderHolder extends RecyclerView.ViewHolder {
        TextView header;

        public ViewHeaderHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            FontContainer.setFont(App.latoBold, header);
        }

        protected void bindView(View view) {
            header = view.findViewById(R.id.item_header_text_tv);
        }
    }

    public void setMeetingActionsListener(MeetingActionsListener meetingActionsListener) {
        mMeetingActionsListener = meetingActionsListener;
    }

    /**
     * Receives the actions of pending rows, with the pressed row's item passed as it is.
     */
    public interface MeetingActionsListener {

        void onAcceptedClick(ScheduleItem meeting);

        void onRescheduleClick(ScheduleItem meeting);

        void onCancelClick(ScheduleItem meeting);

    }

    /**
     * Receives row taps with the position captured when the row was bound.
     */
    public interface ItemClickListener {
        void onItemPressed(int position);
    }

}
